package app.elvarix.tingdao.model

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import app.elvarix.tingdao.StandIn
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account against the running stand-in (stubs/server.py, admin "admin") and a real WebDAV. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The real application context; every Device wraps it and changes only where files and
     * preferences go.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()

    /** Another app state on this machine: its own files and preferences. */
    private class Device(base: Context, private val tag: String) : ContextWrapper(base) {
        // Each tag gets its own subfolder of the real files dir. mkdirs() creates it on first use
        // and does nothing after that, so two Devices with the same tag share their files.
        override fun getFilesDir(): File = File(baseContext.filesDir, tag).apply { mkdirs() }
        // Preference names are prefixed with the tag. For example, tag "nick" and name
        // "tingdao-profile" give "nick-tingdao-profile". A read through the same Device maps the
        // name the same way.
        override fun getSharedPreferences(name: String, mode: Int) = baseContext.getSharedPreferences("$tag-$name", mode)
    }

    /**
     * By default the tag is a fresh UUID, so each call gives an empty state. The Store and the
     * Account share one wrapped context, so the Account sees that Store's data.
     */
    private fun device(tag: String = UUID.randomUUID().toString()): Pair<Store, Account> {
        val c = Device(app, tag); val store = Store(c)
        return store to Account(c, store)
    }

    /**
     * The result is "u" followed by the first 8 characters of a UUID, nine characters in all.
     * Because it is random, each call names a user the server has not seen.
     */
    private fun name() = "u" + UUID.randomUUID().toString().take(8)

    /**
     * loginRemote both creates and opens an account, so a new name gives a new account. The
     * assertion makes a failed sign-in fail the calling test at this point.
     */
    private fun signedIn(user: String = name(), password: String = "pw"): Pair<Store, Account> =
        device().also { (_, a) -> assertTrue(runBlocking { a.loginRemote(StandIn.base, user, password) }) }

    /**
     * Waits about 7.5 s at most (150 tries × 50 ms) plus the time the checks take. The check runs
     * before each sleep, so a condition that already holds returns at once.
     */
    private fun eventually(check: () -> Boolean) {
        repeat(150) { if (check()) return; Thread.sleep(50) }
        fail("condition not reached")
    }

    /**
     * The random stem gives each lesson a new audio path and therefore a new id. That way play and
     * like counts left on the shared server by earlier runs start at zero for these lessons.
     */
    private fun lesson(stem: String = "t" + UUID.randomUUID().toString().take(8)) =
        Lesson("第1课", "2024-01-07", "张三", "audio/hope/$stem.mp3", null, null, null)

    /**
     * Rewrites the endpoints preferences and re-runs Endpoints.init. The SYNC role gets
     * StandIn.api and every other role gets StandIn.base.
     */
    @Before fun point() = StandIn.point(app)

    /**
     * A local account has a "local-" userId. Both a like and a sync return false because they need
     * a server session.
     */
    @Test fun localAccountLivesOnThisDeviceAlone() = runBlocking {
        val (_, a) = device()
        a.createLocalAccount()
        assertTrue(a.session!!.userId.startsWith("local-"))
        assertFalse("a like needs a server session", a.toggleLike("x"))
        assertFalse(a.sync())
    }

    /**
     * Requests a link, opens the mailed confirm link as the user would, then polls. The second
     * poll stands for another poller that asks after the link has been used, and it must not see
     * Expired.
     */
    @Test fun aPollAfterALinkSignInDoesNotReadAsExpired() = runBlocking {
        val (_, a) = device()
        val email = name() + "@example.org"
        assertTrue(a.requestLoginLink(email))
        URL(StandIn.mailedLink(email, a.linkPick!!)).readText()
        assertEquals(Account.LinkPoll.SignedIn, a.pollEmailLink())
        // the other poller, asking once this device has signed in
        assertNotEquals(Account.LinkPoll.Expired, a.pollEmailLink())
    }

    @Test fun signInCreatesThenOpensAnAppAccountOnTheServerTyped() = runBlocking {
        val user = name()
        val (_, a) = signedIn(user, "secret")
        // SYNC_BASE_URL has no trailing slash, though StandIn.api ends with one.
        assertEquals(StandIn.base + "api", Account.SYNC_BASE_URL)
        assertEquals(user, a.session!!.displayName)
        assertTrue("no name yet", a.askName)
        val (_, b) = device()
        assertFalse(b.loginRemote(StandIn.base, user, "wrong"))
        assertEquals("账号或密码不对", b.error)
        assertTrue(b.loginRemote(StandIn.base, user, "secret"))
        assertEquals(a.session!!.userId, b.session!!.userId)
        assertTrue(signedIn("admin", "admin-pw").second.isAdmin)
        assertFalse(b.isAdmin)
    }

    /**
     * Only s1 has onChange hooked, so its changes reach the server through onStoreChanged. s2's
     * removal is pushed by the explicit a2.sync() calls.
     */
    @Test fun storeChangesSyncThroughTheServerToAnotherAppState() = runBlocking {
        val user = name()
        val (s1, a1) = signedIn(user)
        s1.onChange = a1::onStoreChanged
        s1.toggleFavorite("fav-1")
        s1.record("les-1", 42.0, 100.0)
        val (s2, a2) = signedIn(user)
        // a2.sync() runs on every retry, because a1's upload may not have reached the server when
        // s2 first pulls.
        eventually { runBlocking { a2.sync() }; s2.isFavorite("fav-1") && s2.progress("les-1")?.position == 42.0 }
        s2.toggleFavorite("fav-1")
        // The order matters: a2 uploads the removal first, then a1 pulls it. Because of &&,
        // a1.sync() does not run if a2.sync() fails.
        assertTrue(a2.sync() && a1.sync())
        assertFalse("the removal wins on the first state", s1.isFavorite("fav-1"))
        assertNotNull(a1.lastSync)
    }

    /**
     * Two local-account devices share one WebDAV folder. The first bind uploads tingdao-sync.json
     * with the favourite. The second bind merges: it receives that favourite and uploads its own
     * note, which a1.sync() then pulls.
     */
    @Test fun ownWebDavFolderCarriesStateBetweenTwoAppStates() = runBlocking {
        val dir = Files.createTempDirectory("dav").toFile()
        // Takes a free port from a socket that is closed right away, so rclone can bind the port.
        // rclone's output goes to a log file next to the temp folder.
        val port = ServerSocket(0).use { it.localPort }
        val rclone = ProcessBuilder("rclone", "serve", "webdav", dir.path, "--addr", "127.0.0.1:$port",
            "--user", "u", "--pass", "p").redirectErrorStream(true).redirectOutput(File(dir.parentFile, "rclone-$port.log")).start()
        try {
            // rclone needs time to start listening, so the test waits until a TCP connect to the
            // port succeeds.
            eventually { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            val url = "http://127.0.0.1:$port"
            val (s1, a1) = device()
            // Binding is refused before createLocalAccount has run.
            assertFalse("needs a local account first", a1.bindWebDAV(url, "u", "p"))
            a1.createLocalAccount()
            assertFalse(a1.bindWebDAV(url, "u", "wrong"))
            assertEquals("WebDAV 账号或密码不对", a1.error)
            s1.toggleFavorite("dav-fav")
            assertTrue(a1.bindWebDAV(url, "u", "p"))
            assertTrue(a1.webdav!!.configured)
            assertTrue(File(dir, "tingdao-sync.json").readText().contains("dav-fav"))
            val (s2, a2) = device()
            a2.createLocalAccount()
            s2.addNote("dav-les", 3.0, "note from two")
            assertTrue(a2.bindWebDAV(url, "u", "p"))
            assertTrue(s2.isFavorite("dav-fav"))
            assertTrue(a1.sync())
            assertEquals("note from two", s1.notesFor("dav-les").single().text)
        } finally { rclone.destroy(); rclone.waitFor() }
    }

    /**
     * Two signed-in users like the same id. The count goes from 1 to 2, and back to 1 once a
     * removes its like. b reloads the stats until the server shows each change.
     */
    @Test fun likeNeedsASessionAndCountsGoUpAndDown() = runBlocking {
        val id = "like-" + name()
        val (_, a) = signedIn()
        val (_, b) = signedIn()
        assertTrue(a.toggleLike(id))
        assertTrue(id in a.myLikes)
        assertEquals(1, a.likeCount(id))
        assertTrue(b.toggleLike(id))
        eventually { runBlocking { b.loadLessonStats(listOf(id)) }; b.likeCount(id) == 2 }
        a.toggleLike(id)
        assertFalse(id in a.myLikes)
        eventually { runBlocking { b.loadLessonStats(listOf(id)) }; b.likeCount(id) == 1 }
        // No nick was set, so displayName is still the sign-in name. With the default password
        // this opens b's account again, and myLikes is loaded at sign-in.
        assertTrue(id in signedIn(b.session!!.displayName).second.myLikes)
    }

    /**
     * hotOf returns (plays, likes) for a book. With 2 plays against 1 like, b1 sorts first. After
     * two more users like l2, hotScore(b2) is 3 and b2 sorts first.
     */
    @Test fun hotRankingFollowsPlaysAndLikes() = runBlocking {
        val (l1, l2) = lesson() to lesson()
        val b1 = Book("甲", "b1", "系列", 1, null, null, listOf(l1))
        val b2 = Book("乙", "b2", "系列", 1, null, null, listOf(l2))
        val (_, a) = signedIn()
        a.countPlay(l1.id); a.countPlay(l1.id)
        a.toggleLike(l2.id)
        eventually { runBlocking { a.loadHot() }; a.hotOf(b1) == (2 to 0) && a.hotOf(b2) == (0 to 1) }
        assertEquals(listOf(b1, b2), listOf(b2, b1).sortedByDescending(a::hotScore))
        repeat(2) { signedIn().second.toggleLike(l2.id) }
        eventually { runBlocking { a.loadHot() }; a.hotScore(b2) == 3 }
        assertEquals(listOf(b2, b1), listOf(b1, b2).sortedByDescending(a::hotScore))
        a.loadTopLikes()
        // The check is >= because other lessons on the shared server may hold more likes than l2's
        // 3.
        assertTrue(a.topLikes.first().second >= 3)
    }

    /**
     * A lesson takes 3 feedback items a day, so the fourth one is refused with that error. A
     * non-admin's loadFeedback is empty. The admin sees all 3 and changes the status of two of
     * them, which leaves 1 open in the summary.
     */
    @Test fun feedbackIsSentListedSummarizedAndResolved() = runBlocking {
        val lessonId = "fb-" + name()
        val (_, a) = signedIn()
        val f = a.sendFeedback(Account.Feedback(lessonId = lessonId, kind = Account.Feedback.Kind.audio, body = "12:30 有爆音"))!!
        assertTrue(a.submitFeedback(lessonId, Account.Feedback.Kind.text, "错字"))
        a.loadMyFeedback(lessonId)
        // myFeedback lists the newest first.
        assertEquals(listOf("错字", "12:30 有爆音"), a.myFeedback[lessonId]!!.map { it.body })
        assertTrue(a.submitFeedback(lessonId, Account.Feedback.Kind.suggest, "third"))
        assertFalse("a lesson takes 3 a day", a.submitFeedback(lessonId, Account.Feedback.Kind.suggest, "fourth"))
        assertEquals("同一课每天最多 3 条", a.error)
        assertTrue(a.loadFeedback(lessonId).isEmpty())
        val admin = signedIn("admin", "admin-pw").second
        assertEquals(3, admin.loadFeedback(lessonId).size)
        admin.loadFeedbackSummary()
        assertEquals(Account.FeedbackGroup(lessonId, 3, 3), admin.feedbackSummary.first { it.lessonId == lessonId })
        assertTrue(admin.resolveFeedback(f.id))
        // myFeedback was loaded before "third" was sent, so its first entry is the "错字" item.
        assertTrue(admin.setFeedbackStatus(a.myFeedback[lessonId]!![0].id, Account.Feedback.Status.wontFix))
        admin.loadFeedbackSummary()
        assertEquals(1, admin.feedbackSummary.first { it.lessonId == lessonId }.open)
        assertEquals(Account.Feedback.Status.resolved, admin.loadFeedback(lessonId).first { it.id == f.id }.status)
    }

    /**
     * The anonymous call returns null, yet the admin's list below still holds its "这一句" body.
     */
    @Test fun spotReportIsReceivedWithOrWithoutASession() = runBlocking {
        val lessonId = "spot-" + name()
        val (_, anon) = device()
        assertNull(anon.submitSpotReport(lessonId, Account.Feedback.Kind.unclear, "", 61.5, "key", 61.0, "这一句"))
        // No assertion here. Another device signs in under the same name and deletes the account,
        // so the server refuses the session that stale keeps.
        val stale = device().second.apply { loginRemote(StandIn.base, name(), "pw") }
        signedIn(stale.session!!.displayName).second.deleteAccount()
        assertNotNull("a refused session falls back to an anonymous report",
            stale.spotReportSendWithFallback(lessonId, 12.0, null, "听不清的一句", "前半句", "test device"))
        val got = signedIn("admin", "admin-pw").second.loadFeedback(lessonId)
        // Newest first: the fallback report comes before the anonymous one.
        assertEquals(listOf("前半句", "这一句"), got.map { it.body })
    }

    /**
     * A device without a session cannot submit an edit. Two edits of one sentence stack up, and
     * the later one shows. The admin reverts the newest edit, so the first one shows again, then
     * deletes the first edit, so the original sentence returns.
     */
    @Test fun transcriptEditIsAppliedRevertedAndDeleted() = runBlocking {
        val l = Lesson(name(), "2024-06-02", "麦克阿瑟", "audio/macarthur/grace-1.wav", null, null, null)
        val (_, a) = signedIn()
        assertFalse("needs a session", device().second.submitTranscriptEdit(l.id, "grace-1", 0.6, "旧", "新", "x"))
        assertTrue(a.submitTranscriptEdit(l.id, "grace-1", 0.6, "我们得救是本乎恩，也因着信。", "第一版", "改字的人"))
        assertTrue(a.submitTranscriptEdit(l.id, "grace-1", 0.62, "我们得救是本乎恩，也因着信。", "第二版", "改字的人"))
        Transcripts.load(l)
        Transcripts.loadEdits(l, a)
        // The edit sent at 0.62 still lands on the segment that starts at 0.6, and that segment
        // keeps its own start.
        assertEquals(TranscriptSeg(0.6, "第二版", "改字的人", 2), Transcripts.segments(l)!![1])
        assertEquals("恩典是神白白的赐予。", Transcripts.segments(l)!![0].t)
        val admin = signedIn("admin", "admin-pw").second
        val recent = admin.recentTranscriptEdits().filter { it.lessonId == l.id }
        assertEquals(listOf("第二版", "第一版"), recent.map { it.body })
        assertTrue(admin.revertTranscriptEdit(recent[0].id))
        Transcripts.loadEdits(l, a)
        assertEquals("第一版", Transcripts.segments(l)!![1].t)
        assertTrue(admin.recentTranscriptEdits().first { it.id == recent[0].id }.reverted)
        assertTrue(admin.deleteTranscriptEdit(recent[1].id))
        Transcripts.loadEdits(l, a)
        assertEquals("我们得救是本乎恩，也因着信。", Transcripts.segments(l)!![1].t)
    }

    /**
     * The fixed tag "nick" lets the test read the profile preferences through the same Device c.
     * setNick trims the surrounding spaces before it stores the name. A second user cannot take a
     * nick that is already in use.
     */
    @Test fun nicknameIsPickedAndSetAsTheByline() = runBlocking {
        val c = Device(app, "nick"); val a = Account(c, Store(c))
        assertTrue(a.loginRemote(StandIn.base, name(), "pw"))
        val picked = a.pickNames(6, listOf("x"))
        // pickNames(6, …) returns 6 distinct names.
        assertEquals(6, picked.toSet().size)
        val nick = picked.first()
        assertTrue(a.setNick(" $nick "))
        assertEquals(nick, a.session!!.displayName)
        assertFalse(a.askName)
        assertEquals("SavedDisplayName.kt's savedDisplayName reads it", nick,
            c.getSharedPreferences("tingdao-profile", 0).getString("displayName", null))
        val (_, b) = signedIn()
        assertFalse("taken", b.setNick(nick))
        assertEquals("这个名字已经有人用了", b.error)
    }

    /**
     * Only the admin gets adminStats. A play shows in the activity feed under the player's nick,
     * next to "join" events.
     */
    @Test fun activityAndAdminStats() = runBlocking {
        val (_, a) = signedIn()
        a.setNick("动态" + name())
        val id = "act-" + name()
        a.countPlay(id)
        a.loadAdminStats()
        assertNull("only the admin", a.adminStats)
        eventually { runBlocking { a.loadActivity() }; a.activity.any { it.kind == "play" && it.lessonId == id && it.who == a.nick } }
        assertTrue(a.activity.any { it.kind == "join" })
        a.countVisit()
        val admin = signedIn("admin", "admin-pw").second
        admin.loadAdminStats()
        val st = admin.adminStats!!
        assertTrue(st.playsToday >= 1 && st.usersTotal >= 2 && st.usersNew7d >= 2 && st.visitorsToday >= 1)
    }

    /**
     * Deleting the account clears the session, and likes are refused afterwards. The name becomes
     * free again, so a new password creates a different account with a new userId.
     */
    @Test fun deleteAccountRemovesItOnTheServer() = runBlocking {
        val user = name()
        val (_, a) = signedIn(user)
        val old = a.session!!.userId
        a.deleteAccount()
        assertNull(a.session)
        assertFalse(a.toggleLike("x"))
        assertTrue(device().second.loginRemote(StandIn.base, user, "another"))
        assertFalse(old == signedIn(user, "another").second.session!!.userId)
    }

    /**
     * session clears asynchronously after signOut(), so the test polls for it. A fresh Account on
     * the same context and Store reads the stored session, which is present before sign-out and
     * gone after.
     */
    @Test fun signOutEndsTheSessionOnThisDevice() {
        val c = Device(app, "out"); val store = Store(c)
        val a = Account(c, store)
        assertTrue(runBlocking { a.loginRemote(StandIn.base, name(), "pw") })
        assertNotNull(Account(c, store).session)
        a.signOut()
        eventually { a.session == null }
        assertNull(Account(c, store).session)
    }
}
