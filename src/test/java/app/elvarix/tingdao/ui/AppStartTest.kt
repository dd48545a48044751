/*
 * Launches the app through AppHarness and finds the bottom tabs by content description, checking
 * each one by a text that only its screen shows. Opening a book from the books tab replaces the
 * speaker list, and a system back sent to the activity's OnBackPressedDispatcher brings that list
 * back.
 */
package app.elvarix.tingdao.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.elvarix.tingdao.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnHomeSwitchesTabsAndBackPopsARoute() {
        AppHarness.launch().use { scenario ->
            compose.onNodeWithText("每日一句").assertExists()
            compose.onNodeWithContentDescription("书卷").performClick()
            compose.onNodeWithText("全部讲员").assertExists()
            compose.onNodeWithText("罗马书").performClick()
            compose.onNodeWithText("全部讲员").assertDoesNotExist()
            // onActivity runs this on the main thread, where the dispatcher's onBackPressed is
            // meant to be called.
            scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("全部讲员").assertExists()
            compose.onNodeWithContentDescription("我的").performClick()
            compose.onNodeWithText("收藏与金句").assertExists()
            compose.onNodeWithContentDescription("听道").performClick()
            compose.onNodeWithText("每日一句").assertExists()
        }
    }
}
