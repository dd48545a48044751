/*
 * Holds a composable slot with no receiver that draws the outlined Material Share icon.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * 分享 is the content description that accessibility services announce for it.
 */
internal val homeBooksShareIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Share, "分享", tint = T.brown)
}
