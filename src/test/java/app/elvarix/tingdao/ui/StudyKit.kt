package app.elvarix.tingdao.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.elvarix.tingdao.StandIn
import app.elvarix.tingdao.TingdaoApplication
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.offMain
import java.io.File
import java.util.UUID

/** What the 我的-tab and feedback tests share: the running app's model, taps and waits, sign-in. */
internal object StudyKit {
    val app: TingdaoApplication get() = ApplicationProvider.getApplicationContext()

    /** The library's lessons, with their books. */
    fun lessons(): List<Pair<Book, Lesson>> = app.library.books.flatMap { b -> b.lessons.map { b to it } }

    /** The lesson whose audio is [stem]: the startup refresh may reload the library, so tests name lessons by their audio. */
    fun lesson(stem: String) = lessons().first { it.second.audioUrl?.endsWith("/$stem.wav") == true }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
        waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition], letting the app's main thread run between the checks. */
    fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(20_000) { waitForIdle(); condition() }

    fun ComposeTestRule.tap(text: String) {
        waitForText(text)
        onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    fun ComposeTestRule.tab(name: String) = onNodeWithContentDescription(name).performClick()

    /** Signs the app's account in to the stand-in with a new app account (or [user]), named already. */
    fun signIn(user: String = "u" + UUID.randomUUID().toString().take(8), password: String = "pw"): String {
        offMain { check(app.account.loginRemote(StandIn.base, user, password)) }
        app.account.askName = false
        return user
    }

    /** Another app state on this machine: its own files and preferences. */
    class Device(base: Context, private val tag: String) : ContextWrapper(base) {
        override fun getFilesDir(): File = File(baseContext.filesDir, tag).apply { mkdirs() }
        override fun getSharedPreferences(name: String, mode: Int) = baseContext.getSharedPreferences("$tag-$name", mode)
    }
}
