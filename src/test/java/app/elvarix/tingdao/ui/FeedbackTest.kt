/*
 * Runs the report and feedback flows in the launched app against the StandIn server, and checks
 * what the server then holds as well as what is on screen. asAdmin logs in as the admin on each
 * call and sends one request with the new token, and feedbackOn reads a lesson's feedback through
 * it. openPlayer starts a lesson paused and opens the player from the mini player. otherUser
 * builds an account with separate state, so the admin sees feedback from someone other than
 * app.account.
 */
package app.elvarix.tingdao.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.elvarix.tingdao.AppHarness
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.fullTitle
import app.elvarix.tingdao.model.requestAccount
import app.elvarix.tingdao.offMain
import app.elvarix.tingdao.StandIn
import app.elvarix.tingdao.ui.StudyKit.Device
import app.elvarix.tingdao.ui.StudyKit.app
import app.elvarix.tingdao.ui.StudyKit.lesson
import app.elvarix.tingdao.ui.StudyKit.signIn
import app.elvarix.tingdao.ui.StudyKit.tab
import app.elvarix.tingdao.ui.StudyKit.tap
import app.elvarix.tingdao.ui.StudyKit.until
import app.elvarix.tingdao.ui.StudyKit.waitForText
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Spot reports, lesson feedback and the admin's inbox and transcript edits, through the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class FeedbackTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The stand-in's answer to [path], asked as its admin. */
    private fun asAdmin(path: String, method: String = "GET"): Any? = runBlocking {
        val login = JSONObject().put("user", "admin").put("password", "admin-pw")
        // The login call goes without a token; the token in its answer then authorises the request
        // to path.
        requestAccount(path, method, (requestAccount("login", "POST", null, login) as JSONObject).getString("token"), null)
    }

    /** What the stand-in holds on a lesson's feedback, newest first. */
    private fun feedbackOn(lesson: Lesson): List<JSONObject> =
        (asAdmin("feedback?lessonId=" + URLEncoder.encode(lesson.id, "UTF-8")) as JSONArray).let { a -> (0 until a.length()).map(a::getJSONObject) }

    /** Plays [lesson] and opens the player from the mini player. */
    private fun openPlayer(scenario: ActivityScenario<*>, lesson: Pair<Book, Lesson>) {
        val (b, l) = lesson
        // paused at once: a playing ExoPlayer keeps the main thread from ever being idle here
        scenario.onActivity { app.player.play(l, b, 0.0); app.player.pause() }
        // The mini player shows the book name and the lesson title, and that is the text tapped
        // here.
        compose.tap("${b.name} ${l.title}")
    }

    /** A new app account on another app state, signed in to the stand-in. */
    private fun otherUser(): Account {
        // A random name gives the Device its own state, so the Store built on it is separate from
        // the app's own.
        val d = Device(app, UUID.randomUUID().toString())
        // Eight characters of a new UUID make a new user name on each call, and check fails the
        // test if loginRemote returns false.
        return Account(d, Store(d)).also { a -> offMain { check(a.loginRemote(StandIn.base, "u" + UUID.randomUUID().toString().take(8), "pw")) } }
    }

    @Test fun spotReportOfAChosenKindFromThePlayersTool() {
        AppHarness.launch().use { scenario ->
            val grace = lesson("grace-1")
            openPlayer(scenario, grace)
            compose.waitForText("文字版")
            compose.tap("报错")
            // The sheet quotes the sentence at the current position, which is the first sentence
            // at time 0.
            compose.waitForText("恩典是神白白的赐予。")
            // the player moves on, as autoplay does, while the sheet is open: the report stays on its lesson
            scenario.onActivity { app.player.playNext(); app.player.pause() }
            // onLast takes the last editable node, the one in the sheet, which is drawn over the
            // player.
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("前半句有错字")
            // Picking the kind sends the report at once, and the toast is what shows it was taken.
            compose.tap("错别字")
            compose.until { ShadowToast.getTextOfLatestToast() == "已收到，谢谢！会一起改" }
            // The body is matched, rather than taking the newest row, so that another report on
            // the lesson cannot be read as this one.
            val got = feedbackOn(grace.second).first { it.getString("body") == "前半句有错字" }
            assertEquals("typo", got.getString("kind"))
            val spot = got.getJSONObject("spot")
            assertEquals("grace-1", spot.getString("key"))
            assertEquals(0.0, spot.getDouble("anchor"), 0.01)
            assertEquals("恩典是神白白的赐予。", spot.getString("quote"))
            assertTrue(spot.getDouble("at") in 0.0..3.0)
        }
    }

    @Test fun spotReportOfAChosenKindFromTheTranscriptsReportMode() {
        AppHarness.launch().use { scenario ->
            val grace = lesson("grace-1")
            openPlayer(scenario, grace)
            compose.tap("文字版")
            // In report mode, a tap on a transcript sentence picks the spot; this sentence sits at
            // anchor 0.6.
            compose.tap("点有问题")
            compose.tap("我们得救是本乎恩，也因着信。")
            compose.tap("杂音")
            compose.until { ShadowToast.getTextOfLatestToast() == "已收到，谢谢！会一起改" }
            val got = feedbackOn(grace.second).first()
            assertEquals("noise", got.getString("kind"))
            val spot = got.getJSONObject("spot")
            assertEquals("grace-1", spot.getString("key"))
            assertEquals(0.6, spot.getDouble("anchor"), 0.01)
            assertEquals("我们得救是本乎恩，也因着信。", spot.getString("quote"))
        }
    }

    @Test fun lessonFeedbackIsSentListedWithItsStatusAndCappedAtThreeADay() {
        AppHarness.launch().use { scenario ->
            val jhn = lesson("jhn-01")
            signIn()
            // An earlier feedback is sent straight through the account, so the form has a row to
            // list before anything is typed.
            offMain { check(app.account.submitFeedback(jhn.second.id, Account.Feedback.Kind.audio, "早先写的一条")) }
            openPlayer(scenario, jhn)
            compose.tap("报错")
            compose.tap("其他问题或建议")
            compose.waitForText("早先写的一条")
            compose.tap("其他")
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("第三段有错字")
            // 第三段有错字 is 6 characters of the 500 allowed.
            compose.waitForText("6 / 500 · 同一课每天最多 3 条")
            compose.tap("发送")
            compose.waitForText("收到了，谢谢！我会看的。")
            compose.waitForText("第三段有错字")
            // The earlier row and the one just sent both show 待处理 as their status.
            assertEquals(2, compose.onAllNodesWithText("待处理").fetchSemanticsNodes().size)
            assertEquals(listOf("other", "audio"), feedbackOn(jhn.second).map { it.getString("kind") })
            // A third feedback on the same day reaches the cap, so the fourth one typed in the
            // form is refused with the cap message and the server still holds three.
            offMain { check(app.account.submitFeedback(jhn.second.id, Account.Feedback.Kind.suggest, "第三条")) }
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("第四条")
            compose.tap("发送")
            compose.waitForText("同一课每天最多 3 条")
            assertEquals(3, feedbackOn(jhn.second).size)
        }
    }

    @Test fun adminInboxLessonFeedbackResolveAndStatus() {
        AppHarness.launch().use {
            val (b, l) = lesson("prayer-1")
            // The random part makes the body unique, so the admin's list can be searched for this
            // report.
            val body = "第 ${UUID.randomUUID().toString().take(4)} 分钟有杂音"
            val user = otherUser()
            offMain { check(user.submitFeedback(l.id, Account.Feedback.Kind.audio, body)) }
            signIn("admin", "admin-pw")
            compose.tab("我的")
            compose.tap("反馈箱")
            compose.waitForText("新消息 1 条")
            compose.tap(fullTitle(b, l))
            compose.waitForText(body)
            // The first 放掉 icon belongs to the only feedback on this lesson and is expected to
            // mark it resolved.
            compose.onAllNodesWithContentDescription("放掉").onFirst().performClick()
            // Each check calls feedbackOn, so every one of them asks the server again.
            compose.until { feedbackOn(l).single().getString("status") == "resolved" }
            compose.tap("不改了")
            compose.until { feedbackOn(l).single().getString("status") == "wontFix" }
        }
    }

    @Test fun transcriptEditRevertedAndDeleted() {
        AppHarness.launch().use { scenario ->
            val grace = lesson("grace-2")
            val (first, second) = UUID.randomUUID().toString().take(6).let { "修订一$it" to "修订二$it" }
            val editor = otherUser()
            offMain {
                // The same editor sends two edits of one sentence, at anchor 0.6; the second is
                // listed as v2.
                check(editor.submitTranscriptEdit(grace.second.id, "grace-2", 0.6, "成长需要时间。", first, "改字的人"))
                check(editor.submitTranscriptEdit(grace.second.id, "grace-2", 0.6, "成长需要时间。", second, "改字的人"))
            }
            signIn("admin", "admin-pw")
            compose.tab("我的")
            compose.tap("反馈箱")
            compose.tap("文字修订")
            compose.waitForText(second)
            compose.waitForText("改字的人 · v2 · ", substring = true)
            // Reverting is expected to put the first text back as the newest edit that the server
            // lists for the lesson.
            compose.onAllNodesWithText("改回这版").onFirst().performClick()
            compose.until { (asAdmin("edits?lessonId=" + URLEncoder.encode(grace.second.id, "UTF-8")) as JSONArray).getJSONObject(0).getString("body") == first }
            compose.waitForText("已改回")
            // 放掉 removes the second edit, both from the admin list and from the server's recent
            // edits.
            compose.onAllNodesWithContentDescription("放掉").onFirst().performClick()
            compose.until { compose.onAllNodesWithText(second).fetchSemanticsNodes().isEmpty() }
            val left = asAdmin("edits/recent") as JSONArray
            assertTrue((0 until left.length()).none { left.getJSONObject(it).getString("body") == second })
            openPlayer(scenario, grace)
            compose.tap("文字版")
            // The player's transcript then shows the first text for that sentence.
            compose.waitForText(first)
        }
    }
}
