/*
 * Holds a composable that draws the outlined Share icon tinted with T.brown. Its content
 * description gives accessibility services a label.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Share icon.
internal object ComposableSingletonsHomeBooksKt6 {
    val shareIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Share, contentDescription = "分享", tint = T.brown)
    }
}
