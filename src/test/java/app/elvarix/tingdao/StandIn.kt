package app.elvarix.tingdao

import android.content.Context
import app.elvarix.tingdao.model.Endpoints

/** The stand-in server of stubs/, started once per test JVM on a free port. */
object StandIn {
    private val process: Process by lazy {
        ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--admin", "admin")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
    }

    /** Base URL of the audio, data and media roles, with a trailing slash. */
    val base: String by lazy { process.inputStream.bufferedReader().readLine() }

    /** The sync role's base. */
    val api: String get() = base + "api/"

    /** Points the app at the stand-in through its own setting: the endpoints SharedPreferences. */
    fun point(ctx: Context) {
        val e = ctx.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit()
        for (role in Endpoints.Role.entries) {
            val url = if (role == Endpoints.Role.SYNC) api else base
            e.putString("host.${role.key}", url).putString("order.${role.key}", url)
        }
        e.commit()
        Endpoints.init(ctx)
    }
}
