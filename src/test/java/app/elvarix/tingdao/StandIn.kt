package app.elvarix.tingdao

import android.content.Context
import android.os.Looper
import app.elvarix.tingdao.model.Endpoints
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The stand-in server of stubs/, started once per test JVM on a free port. */
object StandIn {
    /** What the stand-in prints to stderr (the sign-in mails it would send among it). */
    private val log = File("target/stand-in.log")

    private val process: Process by lazy {
        ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--admin", "admin")
            .redirectError(log).start()
            .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
    }

    /** Base URL of the audio, data and media roles, with a trailing slash. */
    val base: String by lazy { process.inputStream.bufferedReader().readLine() }

    /** The sync role's base. */
    val api: String get() = base + "api/"

    /** The groups of the last sign-in mail that the stand-in printed for [email]: its code, then its confirm link. */
    private fun lastMail(email: String): List<String> =
        Regex("mail to ${Regex.escape(email)}] code (\\d{6}); confirm: (\\S+)").findAll(log.readText()).last().groupValues

    /** The code in the last sign-in mail that the stand-in printed for [email]. */
    fun mailedCode(email: String): String = lastMail(email)[1]

    /** The confirm link in the last sign-in mail for [email], with the number [pick] the app shows. */
    fun mailedLink(email: String, pick: Int): String = lastMail(email)[2].replace("pick=N", "pick=$pick")

    /** Points the app at the stand-in through its own settings: the endpoints SharedPreferences,
     *  with the sibling-apps catalogue's address among them. */
    fun point(ctx: Context) {
        val e = ctx.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit()
        for (role in Endpoints.Role.entries) {
            val url = if (role == Endpoints.Role.SYNC) api else base
            e.putString("host.${role.key}", url).putString("order.${role.key}", url)
        }
        e.putString("siblingApps", base + "sibling-apps/apps.json").commit()
        Endpoints.init(ctx)
    }
}

/** Runs [block] off the main thread while the test's main looper runs what it posts there
 *  (Dispatchers.Main, Handler posts), as the app's main thread would. */
fun <T> offMain(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    val end = System.currentTimeMillis() + 60_000
    while (!job.isCompleted && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    check(job.isCompleted) { "timed out" }
    return runBlocking { job.await() }
}
