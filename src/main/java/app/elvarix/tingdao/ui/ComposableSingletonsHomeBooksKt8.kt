package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Action slot of a Page: the search button.
internal object ComposableSingletonsHomeBooksKt8 {
    /**
     * The RowScope receiver means this fits only row slots, such as a Page's actions.
     */
    val searchAction: @Composable RowScope.() -> Unit = {
        SearchButton()
    }
}
