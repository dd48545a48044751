/*
 * Keeps composable lambdas as fields of one object, so callers can pass the same lambda instances
 * instead of building new ones. Three are button label contents that set colour and style through
 * T; one draws nothing.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Each field is a var, so reassigning one changes what every later reader gets.
 */
object ComposableSingletonsTranscript {
    /**
     * Fills a composable slot that must not be null while emitting no UI.
     */
    internal var emptyContent: @Composable () -> Unit = {}

    // Content of the "report wrong character" text button
    internal var reportLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u62a5\u9519\u5b57",
            color = Color.White,
            style = T.sans(15, FontWeight.SemiBold)
        )
    }

    // Content of the outlined close button
    internal var outlinedCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u5173\u95ed",
            color = T.brown,
            style = T.sans(15, FontWeight.SemiBold)
        )
    }

    // Content of the text close button
    internal var textCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u5173\u95ed",
            color = T.brown,
            style = T.sans(17)
        )
    }
}
