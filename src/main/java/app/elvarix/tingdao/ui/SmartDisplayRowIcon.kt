/*
 * Draws the outlined Material SmartDisplay icon through RowIcon when the object is invoked as a
 * composable.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SmartDisplay
import androidx.compose.runtime.Composable

object SmartDisplayRowIcon {
    @Composable
    operator fun invoke() {
        RowIcon(Icons.Outlined.SmartDisplay)
    }
}
