package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// ListRow 尾部箭头
internal val homeBooksSecondChevron: @Composable RowScope.() -> Unit = {
    Chevron()
}
