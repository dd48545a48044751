/*
 * Draws the same filled PlayArrow icon as homeBooksPlayIcon, kept as a separate composable value.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * 播放 is the content description that accessibility services announce.
 */
internal val homeBooksSecondPlayIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PlayArrow, "播放", tint = T.brown)
}
