/*
 * Draws the outlined Material Edit icon through RowIcon when the object is invoked as a
 * composable.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable

object EditIcon {
    @Composable
    operator fun invoke() {
        RowIcon(Icons.Outlined.Edit)
    }
}
