package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Page 顶栏的搜索按钮
internal val homeBooksSearchAction: @Composable RowScope.() -> Unit = {
    SearchButton()
}
