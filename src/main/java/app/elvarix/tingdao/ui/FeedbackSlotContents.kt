package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// TextButton 内容：关闭
internal val feedbackCloseLabel: @Composable RowScope.() -> Unit = {
    Text("关闭", color = T.brown, style = T.sans(17))
}

// TextButton 内容：取消
internal val feedbackCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消", color = T.brown, style = T.sans(17))
}

// Button 内容：进入修改
internal val feedbackEditButtonLabel: @Composable RowScope.() -> Unit = {
    Text("字写错了？直接改，改完大家马上看到 ›", style = T.sans(15, FontWeight.SemiBold))
}

// ListRow 尾部箭头
internal val feedbackChevron: @Composable RowScope.() -> Unit = {
    Chevron()
}

// ListRow 尾部箭头
internal val feedbackSecondChevron: @Composable RowScope.() -> Unit = {
    Chevron()
}

// TextButton 内容：撤销修改
internal val feedbackRestoreLabel: @Composable RowScope.() -> Unit = {
    Text("改回来", color = Color.Red, style = T.sans(14, FontWeight.SemiBold))
}
