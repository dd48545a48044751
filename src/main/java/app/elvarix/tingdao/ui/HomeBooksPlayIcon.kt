/*
 * Holds a composable slot with no receiver that draws the filled Material PlayArrow icon.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * 播放 is the icon's content description, read out by accessibility services.
 */
internal val homeBooksPlayIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PlayArrow, "播放", tint = T.brown)
}
