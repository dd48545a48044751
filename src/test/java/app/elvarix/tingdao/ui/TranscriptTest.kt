/*
 * Robolectric UI tests for the sermon transcript, driven through the app's Compose screens:
 * opening it from the player sheet and from the lesson page, seeking on tap, long-press
 * favouriting and copying, spot reports, and submitting a corrected sentence. Each test runs
 * inside compose.launch, and most then call openFromThePlayer before touching the transcript.
 * Assertions check both the rendered text and app state: the player position, the store's marks,
 * the clipboard and the account's transcript edits.
 */
package app.elvarix.tingdao.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import app.elvarix.tingdao.StandIn
import app.elvarix.tingdao.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 8: the transcript of 风暴中的信心 (the stand-in's reading/2025-02-16.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util"])
class TranscriptTest {
    /**
     * The empty rule launches no activity, so the screen that tap and shows act on comes from
     * compose.launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Its paragraphs; the first one is the one [aFixedSentenceIsSentAndShownWithItsBylineAndVersion] changes. */
    private val paras = listOf("那天晚上，起了暴风。", "耶稣醒了，斥责风，向海说：住了吧！静了吧！", "你们为什么胆怯？你们还没有信心吗？")

    /** Plays 风暴中的信心 and opens its transcript from the player sheet. */
    private fun openFromThePlayer() {
        compose.tap("希望圣经教会 · 主日讲道"); compose.tap("风暴中的信心"); compose.tap("文稿同屏")
    }

    /**
     * Assumes something is playing; the !! throws if current is null.
     */
    private fun lessonId() = app.player.current!!.second.id

    @Test fun opensFromThePlayerAndFromTheLessonPage() = compose.launch { scenario ->
        openFromThePlayer()
        paras.drop(1).forEach { assertTrue(it, compose.shows(it)) }
        // back closes the transcript, and the player sheet stays
        compose.back(scenario); compose.pass(500)
        // The paragraph is gone but "记一句" is still visible, which shows that back closed only the
        // transcript and left the player sheet open.
        assertTrue(!compose.shows(paras[1]) && compose.shows("记一句"))
        compose.nextStart()
        compose.tap("小组讨论"); compose.tap("听道", desc = true)
        compose.tap("希望圣经教会 · 主日讲道"); compose.tap("讲前导读"); compose.tap("风暴中的信心"); compose.tap("文字版")
        paras.drop(1).forEach { assertTrue(it, compose.shows(it)) }
    }

    @Test fun followsPlaybackAndATapSeeksToTheSentence() = compose.launch {
        openFromThePlayer()
        compose.onNodeWithText(paras[1]).performTouchInput { click() }
        compose.pass(200)
        // Tapping the second paragraph seeks into it, so after 200 ms of further playback the
        // position must fall in this window.
        assertTrue(heard.currentPosition in 600L..1000L)
        // back to top holds the list there while a sentence plays
        compose.tap("顶部")
        assertTrue(compose.shows("当前"))
        compose.tap("跟随")
        assertTrue(compose.shows("暂停"))
    }

    @Test fun aLongPressMarksTheSentenceThatTheFavouritesPageLists() = compose.launch {
        openFromThePlayer()
        // Pressing at 90% of the width lands on the paragraph's last sentence, so only "你们还没有信心吗？"
        // is marked and copied, not the whole paragraph.
        compose.onNodeWithText(paras[2]).performTouchInput { longClick(percentOffset(0.9f, 0.5f)) }
        compose.pass(300)
        assertEquals(listOf("你们还没有信心吗？"), app.store.marksFor(lessonId()).map { it.q })
        assertTrue(compose.shows("♥ 已收藏并复制这一句"))
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("你们还没有信心吗？", clip.getItemAt(0).text.toString())
        compose.tap("✕"); compose.tap("小组讨论"); compose.tap("我的", desc = true); compose.tap("查看全部", substring = true)
        assertTrue(compose.shows("收藏"))
        assertTrue(compose.shows("你们还没有信心吗？"))
    }

    @Test fun reportModeOpensTheSpotReportForTheTappedSentence() = compose.launch {
        openFromThePlayer()
        compose.tap("点有问题")
        assertTrue(compose.shows("点有问题的那一句"))
        compose.onNodeWithText(paras[1]).performTouchInput { click(percentOffset(0.1f, 0.5f)) }
        compose.pass(500)
        assertTrue(compose.shows("报错 · ", substring = true))
        assertTrue(compose.shows("耶稣醒了，斥责风，向海说：住了吧！"))
    }

    @Test fun aFixedSentenceIsSentAndShownWithItsBylineAndVersion() = compose.launch {
        assertTrue(offMain { app.account.loginRemote(StandIn.base, "transcript-fixer", "secret") })
        assertTrue(offMain { app.account.setNick("改字的听众") })
        openFromThePlayer()
        compose.onNodeWithText(paras[0]).performTouchInput { longClick() }
        compose.pass(300)
        compose.tap("修正")
        // The editor header shows the start time of the first sentence, 0:00.
        assertTrue(compose.shows("修正这一句 · 0:00"))
        compose.onNode(hasSetTextAction()).performTextReplacement("那天晚上，起了大风暴。")
        compose.tap("报错字")
        compose.pass(500)
        assertTrue(compose.shows("那天晚上，起了大风暴。"))
        assertTrue(compose.shows("改字的听众 修订 · v1"))
        val edit = offMain { app.account.transcriptEdits(lessonId()) }.single()
        // was keeps the text before the edit, body keeps the replacement text, and by keeps the
        // nickname set above.
        assertEquals(listOf("那天晚上，起了暴风。", "那天晚上，起了大风暴。", "改字的听众"), listOf(edit.was, edit.body, edit.by))
    }
}
