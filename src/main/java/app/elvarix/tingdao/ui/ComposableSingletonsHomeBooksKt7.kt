/*
 * Holds a composable that draws the filled PlayArrow icon tinted with T.brown. Its code matches
 * ComposableSingletonsHopeKt5.playIcon.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Play icon.
internal object ComposableSingletonsHomeBooksKt7 {
    val playIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "播放", tint = T.brown)
    }
}
