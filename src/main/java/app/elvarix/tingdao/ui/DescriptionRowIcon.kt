/*
 * Draws the outlined Material Description icon through RowIcon when the object is invoked as a
 * composable.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable

object DescriptionRowIcon {
    @Composable
    operator fun invoke() {
        RowIcon(Icons.Outlined.Description)
    }
}
