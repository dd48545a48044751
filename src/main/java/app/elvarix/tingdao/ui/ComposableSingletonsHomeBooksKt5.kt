/*
 * Holds the share entry's label, the text "分享…" styled by T.sans(15).
 */
package app.elvarix.tingdao.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the share entry.
internal object ComposableSingletonsHomeBooksKt5 {
    val shareLabel: @Composable () -> Unit = {
        Text("分享…", style = T.sans(15))
    }
}
