/*
 * Opens the 约翰福音 book page through search and checks its study rows: the video row pauses playback
 * and starts an activity for the video's address, the PDF row opens the PDF, and 新建笔记 saves a
 * note. Each test runs inside Compose's launch helper, where only pass moves Compose's clock, and
 * ClockAudioTrack keeps ExoPlayer's position on Robolectric's clock.
 */
package app.elvarix.tingdao.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.elvarix.tingdao.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 16: the lesson page's study rows and 新建笔记, on the stand-in's 约翰福音 – 下 (第4课 has a video, 第5课 a PDF). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util"])
class LessonPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Searches 好牧人 and opens its series' book page with search's 浏览 1 讲. */
    private fun openTheBook() {
        // The library is reloaded first, so the catalogue update from the startup refresh is in
        // place before the search.
        compose.nextStart()
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("听到"))).onFirst().performClick()
        // Compose's clock does not move by itself here, so pass gives search time to open and its
        // results time to settle.
        compose.pass(300)
        compose.onNode(hasSetTextAction()).performTextInput("好牧人")
        compose.pass(300)
        compose.tap("浏览 1 讲")
        assertTrue(compose.shows("第5课 真葡萄树", substring = true))
    }

    /** The address of the activity the app started last. */
    private fun opened() = shadowOf(app).nextStartedActivity.data.toString()

    @Test fun theVideoRowPausesThePlayerAndOpensTheVideo() = compose.launch { scenario ->
        openTheBook()
        compose.tap("10"); compose.tap("第3课 好牧人", substring = true)
        // Tapping the lesson starts playback in the service's player.
        assertTrue(heard.playWhenReady)
        compose.back(scenario)
        compose.tap("概论"); compose.tap("第4课 复活与生命", substring = true)
        compose.tap("视频")
        // The video row pauses that player before it opens jhn-11's video page.
        assertFalse(heard.playWhenReady)
        assertEquals(StandIn.base + "video/jhn-11.html", opened())
    }

    @Test fun thePdfRowOpensThePdf() = compose.launch {
        openTheBook()
        compose.tap("第5课 真葡萄树", substring = true)
        compose.tap("讲章 PDF")
        assertEquals(StandIn.base + "files/jhn-15.pdf", opened())
    }

    @Test fun aNewNoteIsSavedAndListed() = compose.launch {
        openTheBook()
        compose.tap("第5课 真葡萄树", substring = true)
        compose.tap("新建笔记")
        assertTrue(compose.shows("记一句 · 0:00"))
        compose.onNode(hasSetTextAction()).performTextInput("我是真葡萄树")
        compose.tap("保存")
        // The id is found by the lesson's title so that the note can be read back from the store.
        val id = app.library.books.flatMap { it.lessons }.single { it.lesson == "第5课 真葡萄树" }.id
        assertEquals(listOf("我是真葡萄树" to 0.0), app.store.notesFor(id).map { it.text to it.time })
        assertTrue(compose.shows("我是真葡萄树"))
        assertTrue(compose.shows("1 条"))
    }
}
