/*
 * Browses the running app's home, books, book, speaker and search screens, checking the texts
 * shown and the player and store state behind them. launch points the app at the StandIn server,
 * writes an empty sermon-notes file and reloads the notes and the library, then starts the
 * launcher activity and waits for the 笔记 books. Every wait goes through until, and tap waits for
 * its text, scrolls it into view and clicks the first match.
 */
package app.elvarix.tingdao.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.elvarix.tingdao.AppHarness
import app.elvarix.tingdao.StandIn
import app.elvarix.tingdao.TingdaoApplication
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.SermonNotes
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.offMain
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home, books, book, speaker, albums, Hope and Gaolu pages and search, through the running app
 *  against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class HomeBrowsingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: TingdaoApplication = ApplicationProvider.getApplicationContext()

    /** The launcher activity once the startup refresh has settled: its last step brings the sermon
     *  notes, which are emptied first (the model objects outlive a test). */
    private fun launch(): ActivityScenario<Activity> {
        StandIn.point(app)
        // The file is overwritten before SermonNotes.load, so notes left by an earlier test cannot
        // show.
        File(app.filesDir, "sermon-notes/notes.json").apply { parentFile!!.mkdirs() }.writeText("""{"notes":[]}""")
        SermonNotes.load(app); app.reloadLibrary()
        val scenario = ActivityScenario.launch<Activity>(AppHarness.launchIntent(app))
        until { app.library.booksIn("笔记").isNotEmpty() }
        return scenario
    }

    private fun until(check: () -> Boolean) {
        // At most about 15 s: 150 rounds of idling, checking and sleeping 100 ms.
        repeat(150) { compose.waitForIdle(); if (check()) return; Thread.sleep(100) }
        // On failure, the message lists every text on screen, gathered from each root by
        // AppHarness.texts.
        fail("condition not reached; on screen: " + compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { AppHarness.texts(it) })
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = until { shows(text, substring) }
    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    private fun tab(name: String) = compose.onNodeWithContentDescription(name).performClick()

    @Test fun firstOpenSectionsAndTheAlbumsPage() {
        launch()
        listOf("每日一句", "诗篇", "▶︎ 从第 1 课开始", "最近火的专辑", "新上架", "听道笔记", "主日讲道", "讲员", "从一卷书开始")
            .forEach { waitFor(it) }
        // each speaker with their books, each starting book with its series and lessons
        waitFor("诗篇、信心的功课、祷告的生活 · ", substring = true)
        waitFor(" 个系列 · ", substring = true)
        tap("看更多")
        waitFor("最近火")
        tap("新上架")
        waitFor("1 月 15 日上架 · 2 课")
        tap("祷告的生活")
        waitFor("在等候中祷告")
    }

    @Test fun continueCardSeriesInProgressAndThisSunday() {
        val rom = app.library.bookNamed("罗马书")!!.lessons[0]
        // 30 of 120 s is 25% heard with 90 s left, shown as 1 分钟; the series reads 0 / 2 because
        // no lesson is finished.
        app.store.record(rom.id, 30.0, 120.0)
        launch()
        waitFor("继续上次听道")
        waitFor("已听 25% · 剩余 1 分钟")
        waitFor("我在学的系列")
        waitFor("已同行 0 / 2 课 · 下一课 第1课 福音的大能")
        waitFor("本周主日")
        tap("▶ 续播")
        assertEquals(rom.id, app.player.current?.second?.id)
    }

    @Test fun activityFeedAdminStripAndPopular() {
        StandIn.point(app)
        assertEquals(true, offMain { app.account.loginRemote(StandIn.base, "admin", "admin-pw") })
        app.account.askName = false
        // another listener likes a lesson; its count reaches this app through the stand-in
        val liker = StudyKit.Device(app, "liker").let { Account(it, Store(it)) }
        offMain { liker.loginRemote(StandIn.base, "liker" + UUID.randomUUID(), "pw") }
        val grace = StudyKit.lesson("grace-2").second
        liker.toggleLike(grace.id)
        val likes = offMain {
            // The like reaches the top list only once the server has taken it, so the list is
            // reloaded every 50 ms until the lesson appears; the count read there is the one the
            // home page must show.
            while (liker.topLikes.none { it.first == grace.id }) { delay(50); liker.loadTopLikes() }
            liker.topLikes.first { it.first == grace.id }.second
        }
        app.account.countPlay(app.library.bookNamed("使徒行传")!!.lessons[0].id)
        Thread.sleep(1000)
        launch()
        waitFor("后台数据 · 只有你看得到")
        waitFor("听友动态")
        until { compose.onAllNodesWithText("在听", substring = true).fetchSemanticsNodes().isNotEmpty() }
        waitFor("大家都在听")
        waitFor("恩典中成长")
        waitFor("${grace.teacher} · $likes 人点赞")
    }

    @Test fun booksTabCategoryChipsAlbumGridAndShare() {
        val scenario = launch()
        tab("书卷")
        waitFor("约翰福音")
        // pull to refresh: the catalogue is current, the albums unchanged
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { swipeDown(startY = height * 0.3f, endY = height * 0.9f) }
        waitFor("已是最新")
        tap("专辑")
        tap("约翰·麦克阿瑟")
        waitFor("恩典的福音")
        // Choosing a speaker filters the grid, so 信心的功课 must disappear before 全部讲员 brings it back.
        until { !shows("信心的功课") }
        tap("全部讲员")
        tap("信心的功课")
        waitFor("第1场 信心的根基")
        compose.onNodeWithContentDescription("分享").performClick()
        scenario.onActivity { a ->
            val chooser = shadowOf(a).nextStartedActivity
            val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(app.library.bookNamed("信心的功课")!!.shareUrl, sent.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test fun bookPageChapterGridOpensALessonFromAnotherBook() {
        launch()
        tab("书卷")
        tap("罗马书")
        waitFor("概论")
        tap("5")
        tap("在苦难中的盼望")
        // a playable lesson plays and opens the player
        assertEquals("在苦难中的盼望", app.player.current?.second?.lesson)
    }

    @Test fun bookPageContinuesTheLessonPlayedLastOrOpensTheNextLessonWithoutAudio() {
        // jhn-01 and jhn-03, heard to the end, count as done, which gives 已同行 2 / 5 课; jhn-10
        // stops at 30 s.
        listOf("jhn-01", "jhn-03").forEach { app.store.record(StudyKit.lesson(it).second.id, 120.0, 120.0) }
        val (_, first) = StudyKit.lesson("jhn-10")
        app.store.record(first.id, 30.0, 120.0)
        val scenario = launch()
        tab("书卷")
        tap("约翰福音")
        tap("按讲员")
        waitFor("已同行 2 / 5 课")
        tap("▶︎ 接着听 ${first.title}")
        assertEquals(first.id, app.player.current?.second?.id)
        // resumed 3 s before where it was left
        assertEquals(27.0, app.player.time, 0.5)
        // paused at once: while it plays, the scrubber's frames move no clock that ExoPlayer
        // follows, so the app would never be idle
        app.player.pause()
        waitFor("记一句")
        // heard to its end, the next lesson (a video, no audio) opens its page from the button
        app.store.record(first.id, 120.0, 120.0)
        compose.back(scenario)
        tap("▶︎ 接着听 第4课 复活与生命")
        waitFor("视频")
    }

    @Test fun booksTabSpeakerCardOpensTheSpeakerPageAndItsGuideRow() {
        launch()
        tab("书卷")
        tap("高路")
        tap("高路 的全部课程")
        waitFor("高路牧师")
        waitFor("讲道后小组讨论")
        // The dated guide row opens the discussion questions and a button that plays the sermon
        // audio.
        tap("讨论问题与应用 · 2025-02-02")
        waitFor("患难怎样生忍耐、忍耐生老练、老练生盼望？")
        waitFor("播放讲道音频")
    }

    @Test fun hopeAndGaoluPages() {
        val scenario = launch()
        tap("希望圣经教会 · 主日讲道")
        waitFor("风暴中的信心")
        tap("讲道后小组讨论")
        waitFor("门徒在风暴中为什么害怕？")
        // Two backs, one from the discussion and one from the Hope page, return to home.
        repeat(2) { scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() } }
        tap("林牧师 · 主日讲道")
        waitFor("2025 年")
        waitFor("2024 年")
    }

    @Test fun searchFindsBooksAndLessonsAndTopicChipsCountClicks() {
        launch()
        // Search opens from the clickable node next to the one described as 听到.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("听到"))).onFirst().performClick()
        // counted by the stand-in (the screen loads the counts as it opens)
        fun clicks() = offMain { app.account.loadTopicClicks(); app.account.topicClicks["信心"] ?: 0 }
        val before = clicks()
        tap("信心")
        until { clicks() == before + 1 }
        waitFor("风暴中的信心")
        tap("清除")
        compose.onNode(hasSetTextAction()).performTextInput("罗马")
        // Searching 罗马 lists the book with 4 课, and clicking that opens the book page at its 概论.
        waitFor("4 课")
        compose.onNodeWithText("4 课").performClick()
        waitFor("概论")
    }
}
