/*
 * Drives the app's player end to end under Robolectric. Each test starts through compose.launch
 * and reaches a lesson by tapping visible text. It then checks two sides: the player read as heard
 * (its URI, play state, position, queue and speed) and the app's own model in app.player,
 * app.store and app.account. The audio helper gives the expected URLs under StandIn.base, and the
 * open helpers give the tap paths to two series. The timing checks assume a two-second lesson, so
 * tests wait for a player state with compose.until before asserting.
 */
package app.elvarix.tingdao.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import app.elvarix.tingdao.StandIn
import app.elvarix.tingdao.model.clock
import app.elvarix.tingdao.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 7: playing through PlaybackService's ExoPlayer against the stand-in's audio host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [ClockAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util"])
class PlayingTest {
    /**
     * An empty rule starts no activity itself: each test's launch call starts the app, and the
     * rule only finds and drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Gives the expected audio URL of a recording: audio("intro/gty.wav") is StandIn.base followed
     * by audio/intro/gty.wav, which is compared with the URI the player holds.
     */
    private fun audio(path: String) = StandIn.base + "audio/" + path

    /** 信心的功课: three lessons in a row, no source intro. */
    private fun openFaithSeries(lesson: String) { compose.tap("信心的功课"); compose.tap(lesson) }

    /** 林牧师's sermons of 2025 (高路). */
    private fun openSunday(lesson: String) {
        // Makes three taps: the series, then the year, then the lesson title.
        compose.tap("林牧师 · 主日讲道"); compose.tap("2025 年"); compose.tap(lesson)
    }

    @Test fun aPlayableLessonPlaysTheStandInAudioInThePlayerSheet() = compose.launch {
        compose.tap("书卷", desc = true); compose.tap("罗马书"); compose.tap("第 2 课")
        assertEquals(audio("gaolu/rom-12.wav"), heard.uri())
        assertTrue(compose.shows("罗马书 · 2/2 · 高路 · 2024-08-18"))
        // Waits until the player reports playing, then requires the position to have moved past
        // zero half a second later, so the audio really advances rather than only being ready.
        compose.until { heard.isPlaying }
        compose.pass(500)
        assertTrue(heard.isPlaying)
        assertTrue(heard.currentPosition > 0)
        // at the end the app's player has followed it, and the lesson counts as heard
        compose.until { heard.playbackState == Player.STATE_ENDED }
        compose.pass(1000)
        // The lesson's audio is 2 s long, so once the player has ended, the app's clock must read
        // 2.0 within 0.1 s. The finished flag is looked up by the id of the lesson still current.
        assertEquals(2.0, app.player.time, 0.1)
        assertFalse(app.player.isPlaying)
        assertTrue(app.store.progress(app.player.current!!.second.id)!!.finished)
    }

    @Test fun sheetControlsChangeWhatThePlayerReportsAndProgressIsSaved() = compose.launch {
        openFaithSeries("第1场 信心的根基")
        // The id is taken before moving on, since app.player.current changes with 下一课 and this
        // first lesson's progress is checked again later.
        val first = app.player.current!!.second.id
        compose.pass(500)
        // pausing saves the time the app's player last took from the service (its one-second
        // loop may take a new one until the tap, so it is read as the tap leaves it)
        compose.press("暂停", -1, desc = true)
        // A tolerance of a millisecond: the saved position must be exactly the app player's value
        // after the tap, not the player's live position.
        assertEquals(app.player.time, app.store.progress(first)!!.position, 0.001)
        compose.pass(300)
        assertFalse(heard.playWhenReady)
        // skips clamp to the lesson: 1 s before its end, and its start
        compose.tap("+30s"); assertAt(1000)
        compose.tap("-30s"); assertAt(0)
        // a tap at three quarters of the scrubber seeks to 1.5 s of 2
        val remaining = compose.onNode(hasText("-0:0", substring = true)).getBoundsInRoot()
        compose.onRoot().performTouchInput {
            val right = remaining.right.toPx()
            // The bar is taken to run from width - right to right, symmetric about the middle.
            // With width 822 px and right 790 px it spans 32 to 790 px, 758 px long, so the tap
            // lands at 32 + 0.75 × 758 = 600.5 px, 20 dp above the label's top.
            click(Offset(width - right + 0.75f * (2 * right - width), (remaining.top - 20.dp).toPx()))
        }
        compose.pass(100)
        assertAt(1500)
        compose.tap("播放", -1, desc = true)
        assertTrue(heard.playWhenReady)
        // One tap from 1.0× takes the speed to 1.25, which the player reports and the button then
        // shows.
        compose.tap("1.0×")
        assertEquals(1.25f, heard.playbackParameters.speed)
        assertTrue(compose.shows("1.25×"))
        // Moving to the next lesson marks the first one finished, even though it was left at 1.5 s
        // of 2.
        compose.tap("下一课")
        assertEquals(audio("kou/faith-2.wav"), heard.uri())
        assertTrue(app.store.progress(first)!!.finished)
        // with autoplay on, the end of a lesson plays the next one
        compose.tap("连播 关")
        assertTrue(app.store.autoNext)
        assertTrue(compose.shows("听完自动播放 第3场 信心的试炼"))
        val second = app.player.current!!.second.id
        // Waiting for any change of URI lets the second lesson play to its end on its own. The new
        // URI must then be the third lesson, already playing, with the second marked finished.
        compose.until { heard.uri() != audio("kou/faith-2.wav") }
        assertTrue(app.store.progress(second)!!.finished)
        assertEquals(audio("gaolu/faith-3.wav"), heard.uri())
        assertTrue(heard.playWhenReady)
    }

    @Test fun theSourceIntroPlaysBeforeTheLesson() = compose.launch {
        compose.tap("恩典的福音"); compose.tap("恩典的呼召")
        // The queue holds two items, the intro first and the lesson second, so the intro plays
        // before the lesson without a separate step.
        assertEquals(listOf(audio("intro/gty.wav"), audio("macarthur/grace-1.wav")),
            (0 until heard.mediaItemCount).map { heard.getMediaItemAt(it).localConfiguration!!.uri.toString() })
        compose.pass(500)
        // While index 0 plays, the intro banner is shown; once the player moves to index 1 it must
        // be gone.
        assertTrue(compose.shows("正在播放来源声明", substring = true))
        assertEquals(0, heard.currentMediaItemIndex)
        compose.until { heard.currentMediaItemIndex == 1 }
        compose.pass(300)
        assertEquals(1, heard.currentMediaItemIndex)
        assertFalse(compose.shows("正在播放来源声明", substring = true))
    }

    @Test fun versionAndLineSwitchTheRecording() = compose.launch {
        compose.nextStart()
        compose.tap("希望圣经教会 · 主日讲道"); compose.tap("风暴中的信心")
        assertEquals(audio("hope/2025-02-16.wav"), heard.uri())
        // Each version tap swaps the player's URI for that recording. app.player.alt keeps the
        // chosen version's label, and 中文 returns to the main URI.
        compose.tap("英文原声")
        assertEquals(audio("hope/en/2025-02-16-en.wav"), heard.uri())
        assertEquals("英文原声", app.player.alt)
        compose.tap("中文")
        assertEquals(audio("hope/2025-02-16.wav"), heard.uri())
        compose.tap("听道", desc = true); openSunday("复活的盼望")
        assertEquals(audio("gaolu/2025-04-20.wav"), heard.uri())
        // On the second series the alternate is the file under orig/, shown with the 官网原音频 label,
        // and switching keeps playWhenReady true.
        compose.tap("降噪版")
        assertEquals(audio("gaolu/orig/2025-04-20.wav"), heard.uri())
        assertTrue(compose.shows("官网原音频"))
        assertTrue(heard.playWhenReady)
    }

    @Test fun miniPlayerPausesResumesAndOpensTheSheet() = compose.launch { scenario ->
        openSunday("在苦难中的盼望")
        // back closes the sheet; the mini player stays, over the page the lesson was opened from
        compose.back(scenario); compose.pass(500)
        // 记一句 is only on the full sheet, so its absence shows the sheet is closed while the mini
        // player's line stays.
        assertFalse(compose.shows("记一句"))
        assertTrue(compose.shows("高路 · 2025"))
        compose.tap("暂停", desc = true)
        assertFalse(heard.playWhenReady)
        compose.tap("播放", desc = true)
        assertTrue(heard.playWhenReady)
        // Tapping the mini player's title line reopens the sheet.
        compose.tap("2025 在苦难中的盼望")
        assertTrue(compose.shows("记一句"))
    }

    @Test fun aNoteAtTheCurrentTimeIsSavedListedAndDeleted() = compose.launch {
        openFaithSeries("第2场 信心与行为")
        val id = app.player.current!!.second.id
        compose.pass(1000)
        compose.tap("记一句")
        // The note's time is fixed when the dialog opens, from app.player.noteTimestamp, and the
        // dialog header shows it as clock(at).
        val at = app.player.noteTimestamp
        // an empty note cannot be saved
        assertTrue(compose.shows("记一句 · ${clock(at)}"))
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("行为显出信心")
        compose.tap("保存")
        val note = app.store.notesFor(id).single()
        // Text and time are compared as one pair. The time must equal the one shown when the
        // dialog opened, not the later play position.
        assertEquals("行为显出信心" to at, note.text to note.time)
        // The entry's label carries the note count, 1 after one save.
        compose.tap("我的笔记 1")
        assertTrue(compose.shows("第2场 信心与行为", substring = true))
        compose.tap("行为显出信心")
        compose.tap("删除")
        assertTrue(app.store.notesFor(id).isEmpty())
        assertFalse(compose.shows("行为显出信心"))
    }

    @Test fun aNoteBegunBeforeAutoplayMovesOnIsSavedUnderItsOwnLesson() = compose.launch {
        openFaithSeries("第2场 信心与行为")
        val id = app.player.current!!.second.id
        // Autoplay is set straight in the store, so the lesson's end moves the player on while the
        // dialog is still open.
        app.store.autoNext = true
        compose.tap("记一句")
        val at = app.player.noteTimestamp
        // Waits until the current lesson has changed before typing, so the save happens after
        // autoplay has moved on.
        compose.until { app.player.current!!.second.id != id }
        compose.onNode(hasSetTextAction()).performTextInput("行为显出信心")
        compose.tap("保存")
        // The note is found under the first lesson's id and its time matches with zero tolerance:
        // it keeps both the lesson and the time fixed when the dialog opened.
        assertEquals(at, app.store.notesFor(id).single().time, 0.0)
    }

    @Test fun favouriteAndLikeTheLesson() = compose.launch {
        openFaithSeries("第3场 信心的试炼")
        val id = app.player.current!!.second.id
        compose.tap("收藏")
        assertTrue(app.store.isFavorite(id))
        // without a session a like goes to the login page
        compose.tap("点赞")
        compose.pass(500)
        assertFalse(compose.shows("记一句"))
        assertTrue(compose.shows("登录同步"))
        app.account.nick = "听众"   // named already: no name dialog after signing in
        // Logs in remotely with the account name play-like; the call runs off the main thread and
        // must return true.
        assertTrue(offMain { app.account.loginRemote(StandIn.base, "play-like", "secret") })
        val before = app.account.likeCount(id)
        compose.tap("信心的功课 第3场 信心的试炼")
        // The like button shows the count once it is above zero, and 点赞 otherwise, so the label to
        // tap depends on before.
        compose.tap(if (before > 0) "$before" else "点赞", -1)
        compose.pass(500)
        assertTrue(id in app.account.myLikes)
        // the count is the stand-in's answer
        assertEquals(before + 1, app.account.likeCount(id))
        assertTrue(compose.shows("${before + 1}"))
    }

    @Test fun shareSendsTheLessonOrCopiesIt() = compose.launch {
        openFaithSeries("第1场 信心的根基")
        // The first tap opens the share menu by its description; the second picks its 分享 entry.
        compose.tap("分享", -1, desc = true)
        compose.tap("分享", -1)
        val sent = shadowOf(app).nextStartedActivity
        // The send intent may come wrapped in a chooser; either way, the inner ACTION_SEND intent
        // is the one checked.
        val send = if (sent.action == Intent.ACTION_CHOOSER) sent.getParcelableExtra(Intent.EXTRA_INTENT)!! else sent
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("信心的根基") && text.contains(audio("gaolu/faith-1.wav")))
        compose.tap("分享", -1, desc = true)
        compose.tap("复制")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Copying puts on the clipboard the same text that the share sent.
        assertEquals(text, clip.getItemAt(0).text.toString())
    }

    @Test fun lessonPagesOfALessonWithoutAudioAndOfTheNextOne() = compose.launch { scenario ->
        compose.nextStart()
        compose.tap("希望圣经教会 · 主日讲道"); compose.tap("讲前导读")
        // no audio: its lesson page opens and nothing plays
        assertTrue(compose.shows("第 1 讲"))
        // There is no current lesson: opening a lesson without audio must not start the player.
        assertEquals(null, app.player.current)
        compose.onNodeWithText("开始播放").assertIsNotEnabled()
        // The id is looked up by title across the whole library; single fails if the title is
        // missing or repeated.
        val id = app.library.books.flatMap { it.lessons }.single { it.title == "讲前导读" }.id
        compose.tap("收藏", desc = true)
        assertTrue(app.store.isFavorite(id))
        // a local account has no server token: a like goes to the login page
        offMain { app.account.createLocalAccount() }
        // askName is turned off so that no name dialog covers the like button after the local
        // account is made.
        app.account.askName = false
        compose.tap("点赞", desc = true)
        assertTrue(compose.shows("登录同步"))
        compose.back(scenario); compose.tap("罗比")
        assertTrue(compose.shows("罗比·西蒙斯", substring = true))
        compose.back(scenario); compose.tap("风暴中的信心")
        assertTrue(compose.shows("第 2 讲"))
        compose.tap("讲道后小组讨论")
        assertTrue(compose.shows("风暴中的信心", substring = true))
        // The lesson page's start button plays that lesson's audio with playWhenReady true.
        compose.back(scenario); compose.tap("开始播放")
        assertEquals(audio("hope/2025-02-16.wav"), heard.uri())
        assertTrue(heard.playWhenReady)
        // a note taken in the player shows on the lesson page
        compose.tap("记一句")
        compose.onNode(hasSetTextAction()).performTextInput("风浪中也有主同在")
        // After saving, the test opens another page and comes back, so the lesson page is built
        // again and must list the new note next to the now-playing mark.
        compose.tap("保存"); compose.tap("小组讨论"); compose.back(scenario)
        assertTrue(compose.shows("风浪中也有主同在"))
        assertTrue(compose.shows("正在播放"))
    }
}
