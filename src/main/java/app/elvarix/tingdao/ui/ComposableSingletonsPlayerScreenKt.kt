/*
 * Holds two composable lambdas built once and shared by every caller: a downward-arrow collapse
 * icon and a cancel text label, both tinted T.brown.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPlayerScreenKt {
  /**
   * Passes a content description, so screen readers announce this icon; its size is fixed at 30
   * dp.
   */
  @JvmField
  internal val collapseIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = "收起", modifier =
        Modifier.size(30.dp), tint = T.brown)
  }

  /**
   * The RowScope receiver lets this fill a Row-scoped slot, such as a button's content.
   */
  @JvmField
  internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "取消", color = T.brown, style = T.sans(17))
  }
}
