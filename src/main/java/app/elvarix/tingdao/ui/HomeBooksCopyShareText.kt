/*
 * Holds a composable lambda with no receiver that shows the fixed text 复制分享文字.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val homeBooksCopyShareText: @Composable () -> Unit = {
    Text("复制分享文字", style = T.sans(15))
}
