/*
 * Holds a composable that draws one Cover from fixed arguments, including 44 dp.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal val homeBooksCover: @Composable () -> Unit = {
    Cover("主", 44.dp, category = "主日")
}
