/*
 * Exercises the 我的 tab through the launched app. Each test opens the app inside
 * AppHarness.launch().use, so the activity closes at the end, and acts through StudyKit's tap,
 * wait and sign-in helpers. Results are checked on the screen, in app.account and app.store, and
 * in the files and intents the app produces. Server calls go to StandIn's URLs; one test also
 * starts a local rclone WebDAV server, and another builds a second Store and Account on a
 * StudyKit.Device to act as another phone. offered and drawn read the Compose semantics tree
 * directly.
 */
package app.elvarix.tingdao.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import app.elvarix.tingdao.AppHarness
import app.elvarix.tingdao.StandIn
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.EnglishSermons
import app.elvarix.tingdao.model.Store
import app.elvarix.tingdao.model.clock
import app.elvarix.tingdao.model.fullTitle
import app.elvarix.tingdao.offMain
import app.elvarix.tingdao.ui.StudyKit.Device
import app.elvarix.tingdao.ui.StudyKit.app
import app.elvarix.tingdao.ui.StudyKit.lesson
import app.elvarix.tingdao.ui.StudyKit.signIn
import app.elvarix.tingdao.ui.StudyKit.tab
import app.elvarix.tingdao.ui.StudyKit.tap
import app.elvarix.tingdao.ui.StudyKit.until
import app.elvarix.tingdao.ui.StudyKit.waitForText
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The 我的 tab's jobs, through the running app against the stand-in (and rclone's WebDAV). */
@RunWith(RobolectricTestRunner::class)
class StudyTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The names the open name dialog offers. */
    private fun offered(): List<String> =
        compose.onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes()
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } }
            .filter { it !in setOf("🎲 换一组", "确定", "取消", "以后再说", "保存中…") }

    /** The text layout that [node] was drawn with. */
    private fun drawn(node: SemanticsNodeInteraction): TextLayoutResult =
        mutableListOf<TextLayoutResult>().also { node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]

    /**
     * Uses the unmerged tree, so the match is the text node that carries the layout action.
     */
    private fun fontScale(text: String) = drawn(compose.onNodeWithText(text, useUnmergedTree = true)).layoutInput.density.fontScale

    @Test fun localAccountThenTheNicknameDialog() {
        AppHarness.launch().use {
            compose.tab("我的")
            compose.tap("创建本地账号")
            compose.waitForText("选个名字")
            // Waits until six names are offered, then types a name of its own instead of picking
            // one.
            compose.until { offered().size == 6 }
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("晨光")
            compose.tap("确定")
            compose.waitForText("晨光 · WebDAV：未配置")
            // A local account's id begins with local-, and naming it clears askName.
            assertTrue(app.account.session!!.userId.startsWith("local-"))
            assertFalse(app.account.askName)
        }
    }

    @Test fun signInWithAnAppAccountOnTheServerTyped() {
        AppHarness.launch().use {
            val user = "u" + UUID.randomUUID().toString().take(8)
            compose.tab("我的")
            compose.tap("登录同步")
            compose.waitForText("用应用账号登录")
            // Field 0 is the mail address; fields 1 to 3 take the server base, the user name and
            // the password of the app-account form.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[1].performTextInput(StandIn.base)
            fields[2].performTextInput(user)
            fields[3].performTextInput("secret")
            // Six bullets for the six letters of secret: the field draws masked text, not what was
            // typed.
            assertEquals("the password is masked", "••••••", drawn(fields[3]).layoutInput.text.text)
            compose.tap("用应用账号登录")
            compose.waitForText("选个名字")
            compose.tap("以后再说")
            compose.waitForText("$user · WebDAV：未配置")
            compose.waitForText("已同步 · ", substring = true)
            // Signing in with StandIn.base makes the sync base URL StandIn.api without its
            // trailing slash.
            assertEquals(StandIn.api.trimEnd('/'), Account.SYNC_BASE_URL)
        }
    }

    @Test fun signInByMailWithTheCodeTheStandInPrints() {
        AppHarness.launch().use {
            val email = "m" + UUID.randomUUID().toString().take(8) + "@example.org"
            compose.tab("我的")
            compose.tap("登录同步")
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
            compose.tap("发送登录邮件")
            compose.waitForText("登录邮件已发到 $email")
            // the mail field is locked now; the first open field takes the code, a wrong one first
            val code = StandIn.mailedCode(email)
            // The wrong code must differ from the mailed one: 111111 if the mail holds 000000,
            // otherwise 000000.
            compose.onAllNodes(hasSetTextAction() and isEnabled())[0].performTextInput(if (code == "000000") "111111" else "000000")
            compose.tap("登录")
            compose.waitForText("验证码不对或已过期")
            // A rejected code leaves no session.
            assertNull(app.account.session)
            // Uses replacement rather than input, so the wrong digits are cleared before the right
            // code goes in.
            compose.onAllNodes(hasSetTextAction() and isEnabled())[0].performTextReplacement(code)
            compose.tap("登录")
            compose.waitForText("选个名字")
            compose.tap("以后再说")
            compose.waitForText("$email · WebDAV：未配置")
            assertEquals(email, app.account.session!!.email)
        }
    }

    @Test fun ownWebDavFromTheLoginScreen() {
        val dir = Files.createTempDirectory("dav").toFile()
        // Binding port 0 picks a free port; the socket is closed at once so that rclone can bind
        // it.
        val port = ServerSocket(0).use { it.localPort }
        // rclone serves the temp directory over WebDAV with user u and password p, and its output
        // goes to a log beside that directory.
        val rclone = ProcessBuilder("rclone", "serve", "webdav", dir.path, "--addr", "127.0.0.1:$port",
            "--user", "u", "--pass", "p").redirectErrorStream(true).redirectOutput(File(dir.parentFile, "rclone-$port.log")).start()
        try {
            AppHarness.launch().use {
                val id = lesson("gen-01").second.id
                app.store.toggleFavorite(id)
                compose.tab("我的")
                compose.tap("创建本地账号")
                compose.tap("以后再说")
                compose.tap("绑定 WebDAV")
                // The server starts in its own time, so the form is filled only once a plain
                // socket connect succeeds.
                compose.until { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
                val fields = compose.onAllNodes(hasSetTextAction())
                // On this screen, fields 4 to 6 are the WebDAV address, user and password.
                fields[4].performTextInput("http://127.0.0.1:$port")
                fields[5].performTextInput("u")
                fields[6].performTextInput("p")
                // The text appears more than once; the last match is scrolled into view and
                // clicked.
                compose.onAllNodesWithText("使用自己的 WebDAV").onLast().performScrollTo().performClick()
                compose.waitForText("本机 · WebDAV：已配置，可同步收听数据")
                // The favourite set before binding must be in tingdao-sync.json in the served
                // directory.
                assertTrue(File(dir, "tingdao-sync.json").readText().contains(id))
            }
        } finally { rclone.destroy(); rclone.waitFor() }
    }

    @Test fun syncNowBringsWhatAnotherDeviceSent() {
        AppHarness.launch().use {
            val user = signIn()
            // Device(app, "other") keeps its own files dir and preferences under the tag, so this
            // Store and Account share nothing on disk with the app's.
            val other = Device(app, "other"); val store = Store(other); val account = Account(other, store)
            val (b, l) = lesson("gen-02"); val id = l.id
            // The same user signs in on both sides, so what this side syncs reaches the app's
            // account.
            offMain { check(account.loginRemote(StandIn.base, user, "pw")) }
            store.toggleFavorite(id)
            offMain { check(account.sync()) }
            compose.tab("我的")
            // The favourite is not in the app's store yet when the tab opens.
            assertFalse(app.store.isFavorite(id))
            // Tapping the signed-in status runs a sync, after which the favourite and its lesson
            // title appear.
            compose.tap("已登录")
            compose.until { app.store.isFavorite(id) }
            compose.waitForText(fullTitle(b, l))
        }
    }

    @Test fun nameDialogOffersSixNamesAnotherSetAndSavesOne() {
        AppHarness.launch().use {
            signIn()
            compose.tab("我的")
            compose.tap("名字")
            compose.waitForText("改名字")
            // Six names come first. 换一组 must bring another six that differ from the first set, and
            // the name picked from them was not in the first set.
            compose.until { offered().size == 6 }
            val first = offered()
            compose.tap("🎲 换一组")
            compose.until { offered().let { it.size == 6 && it != first } }
            val pick = offered().first()
            assertFalse(pick in first)
            compose.onNodeWithText(pick).performClick()
            compose.tap("确定")
            // The dialog has closed once no dialog node remains.
            compose.until { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText(pick).assertExists()
            assertEquals(pick, app.account.session!!.displayName)
            // The chosen name is on the session and in the list served at nicks, quoted as a JSON
            // string.
            assertTrue(URL(StandIn.api + "nicks").readText().contains("\"$pick\""))
        }
    }

    @Test fun logOutAfterTheConfirmationEmptiesThisDevice() {
        AppHarness.launch().use {
            signIn()
            val id = lesson("psa-01").second.id
            // record(id, 30.0, 100.0) adds a history entry at 30 of 100, so there is listening
            // data to clear.
            app.store.toggleFavorite(id); app.store.record(id, 30.0, 100.0)
            compose.tab("我的")
            compose.tap("退出登录")
            // Cancelling keeps the session.
            compose.tap("取消")
            assertNotNull(app.account.session)
            compose.tap("退出登录")
            compose.waitForText("退出登录后清空收听数据？")
            compose.tap("确定")
            compose.waitForText("离线使用 · 收听数据仅保存在本机")
            assertNull(app.account.session)
            // Confirming signs out and empties both favourites and history on this device.
            assertTrue(app.store.favorites.isEmpty() && app.store.history.isEmpty())
        }
    }

    @Test fun favouritesAndMarksPreviewPageSwipeAwayAndPlayFromTheMark() {
        AppHarness.launch().use { scenario ->
            val (b1, l1) = lesson("gen-01"); val (b2, l2) = lesson("psa-23")
            app.store.toggleFavorite(l1.id)
            // Places a mark on the second lesson at 1.5 s; the tab shows it with ▶, the full title
            // and clock(1.5).
            app.store.toggleMark(l2.id, 1.5, 1, "收藏的一句话")
            compose.tab("我的")
            compose.waitForText("▶ ${fullTitle(b2, l2)} · ${clock(1.5)}")
            compose.waitForText(fullTitle(b1, l1))
            compose.tap("查看全部 3 条")
            compose.waitForText("收藏的课")
            compose.waitForText("${fullTitle(b2, l2)} · ${l2.teacherName}")
            // Swiping a favourite row left removes it from the store and then from the list.
            compose.onNodeWithText(fullTitle(b1, l1)).performTouchInput { swipeLeft() }
            compose.until { !app.store.isFavorite(l1.id) }
            compose.onNodeWithText(fullTitle(b1, l1)).assertDoesNotExist()
            // Tapping the mark's text makes its lesson current at the marked 1.5 s.
            compose.tap("收藏的一句话")
            assertEquals(l2.id, app.player.current?.second?.id)
            assertEquals(1.5, app.player.time, 0.01)
            // The pause runs on the activity's main thread.
            scenario.onActivity { app.player.pause() }
        }
    }

    @Test fun historyPreviewAndPageWhoseRowPlaysItsLesson() {
        AppHarness.launch().use { scenario ->
            val (b1, l1) = lesson("gen-01"); val (b2, l2) = lesson("act-01")
            // 30 of 100 shows as 听到 30%; the second lesson is finished, so it shows 已听完 instead.
            app.store.record(l1.id, 30.0, 100.0)
            app.store.record(l2.id, 50.0, 100.0); app.store.finish(l2.id)
            compose.tab("我的")
            compose.waitForText("${l1.teacherName} · 听到 30%")
            compose.tap("查看全部 2 条")
            compose.waitForText("收听记录")
            compose.waitForText("${l2.teacherName} · 已听完")
            compose.onNodeWithText(fullTitle(b1, l1)).assertExists()
            // Tapping a history row makes its lesson the player's current one.
            compose.tap(fullTitle(b2, l2))
            assertEquals(l2.id, app.player.current?.second?.id)
            scenario.onActivity { app.player.pause() }
        }
    }

    @Test fun notesGroupedByLessonOpenAndDelete() {
        AppHarness.launch().use {
            val (b1, l1) = lesson("gen-01"); val (b2, l2) = lesson("act-02")
            app.store.addNote(l1.id, 12.0, "第一条笔记")
            app.store.addNote(l1.id, 70.0, "第二条笔记")
            app.store.addNote(l2.id, 5.0, "另一课的笔记")
            compose.tab("我的")
            compose.tap("查看全部 3 条")
            compose.waitForText("${fullTitle(b1, l1)} · ${l1.teacherName}")
            // The positions of the titles and notes in this list of texts are compared below.
            val texts = AppHarness.texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            val g1 = texts.indexOf("${fullTitle(b1, l1)} · ${l1.teacherName}")
            val g2 = texts.indexOf("${fullTitle(b2, l2)} · ${l2.teacherName}")
            val ns = listOf("第一条笔记", "第二条笔记", "另一课的笔记").map(texts::indexOf)
            // Every note must come after the first of the two titles.
            assertTrue("$texts", g1 >= 0 && g2 >= 0 && ns.all { it > minOf(g1, g2) })
            // each lesson's notes under its own title; the later title's notes come after it
            val later = if (g1 > g2) 1 else 2
            // With g1 = 4 and g2 = 10, later is 2. A note at 12 follows the later title and maps
            // to 2; notes between 4 and 10 map to 3 - 2 = 1. That gives [1, 1, 2] whichever title
            // comes first.
            assertEquals(listOf(1, 1, 2), ns.map { if (it > maxOf(g1, g2)) later else 3 - later })
            compose.tap("第二条笔记")
            compose.tap("删除")
            compose.until { compose.onAllNodesWithText("第二条笔记").fetchSemanticsNodes().isEmpty() }
            // Deleting removes only that note: the first lesson keeps its other note.
            assertEquals(listOf("第一条笔记"), app.store.notesFor(l1.id).map { it.text })
            // 分享 sends the note with its lesson through the system share sheet
            compose.tap("第一条笔记")
            compose.tap("分享")
            compose.until { shadowOf(app).peekNextStartedActivity() != null }
            // The started activity is a chooser, and the ACTION_SEND intent sits in its
            // EXTRA_INTENT.
            val sent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            // The shared text starts with the note, then a blank line, then the lesson's full
            // title in 《》.
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("第一条笔记\n\n《${fullTitle(b1, l1)}》"))
        }
    }

    @Test fun autoplayAndLargeType() {
        AppHarness.launch().use {
            compose.tab("我的")
            compose.tap("自动连播下一课")
            // Tapping the row turns autoNext on in the store.
            assertTrue(app.store.autoNext)
            // the large type reaches the text as a font scale of 21/17 over the screen's own
            assertEquals(1f, fontScale("大字模式"))
            compose.tap("大字模式")
            assertTrue(app.store.bigType)
            // 21/17 is about 1.235, the font scale the text is drawn with after the switch.
            assertEquals(21f / 17f, fontScale("大字模式"), 0.001f)
        }
    }

    @Test fun englishSermonsOnFetchesOffReloads() {
        // Turned off before launch, so the app starts without the 英文 category.
        EnglishSermons.setEnabled(app, false)
        AppHarness.launch().use {
            assertFalse("英文" in app.library.categories)
            compose.tab("我的")
            compose.tap("英文讲道")
            // Turning it on downloads the English sermons and adds the category; turning it off
            // removes the category and clears the enabled flag.
            compose.until { "英文" in app.library.categories }
            assertTrue(EnglishSermons.downloaded(app))
            compose.tap("英文讲道")
            compose.until { "英文" !in app.library.categories }
            assertFalse(EnglishSermons.enabled(app))
        }
    }

    @Test fun checkForUpdateDownloadsAndInstallsThroughTheFileProvider() {
        // the start's quiet check passes over a version put off with 以后再说; the manual one does not
        app.getSharedPreferences("update_check", Context.MODE_PRIVATE).edit().putLong("skipped_code", 2).commit()
        AppHarness.launch().use {
            compose.tab("我的")
            compose.tap("检查更新")
            // The manual check shows its dialog even though the preference holds a skipped code.
            compose.until { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            assertEquals("有新版本 v1.1.0", shadowOf(dialog).title)
            // The positive button leads to an install intent for tingdao-2.apk: a FileProvider
            // content URI with the APK MIME type.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            compose.until { shadowOf(app).peekNextStartedActivity() != null }
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://app.elvarix.tingdao.fileprovider/apk/tingdao-2.apk", install.data.toString())
        }
    }

    @Test fun siblingAppsFromTheStandInCachedAndARowOpensItsLink() {
        AppHarness.launch().use {
            compose.tab("我的")
            // The tab writes the fetched list to sibling-apps.json in the cache dir.
            compose.until { File(app.cacheDir, "sibling-apps.json").exists() }
            compose.tap("晨读")
            assertEquals(StandIn.base + "sibling-apps/chendu.html", shadowOf(app).nextStartedActivity.data.toString())
        }
        // The endpoint now points at gone.json under StandIn.base, yet the second launch must
        // still open the same link, taken from the cached list.
        app.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit().putString("siblingApps", StandIn.base + "gone.json").commit()
        ActivityScenario.launch<Activity>(AppHarness.launchIntent(app)).use {
            compose.tab("我的")
            compose.tap("晨读")
            assertEquals("the cached catalogue", StandIn.base + "sibling-apps/chendu.html", shadowOf(app).nextStartedActivity.data.toString())
        }
    }
}
