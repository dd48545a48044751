package app.elvarix.tingdao.model

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EndpointsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = ctx.getSharedPreferences("endpoints", Context.MODE_PRIVATE)

    @Test fun cachedOrderComesFirstAndInitPublishesCachedPicks() {
        prefs.edit().putString("order.audio", "http://a.test\nhttps://audio.host.example/").putString("host.media", "http://m.test/").commit()
        assertEquals(listOf("http://a.test/", "https://audio.host.example/", "https://audio-mirror.host.example/"),
            Endpoints.candidates(ctx, Endpoints.Role.AUDIO))
        Endpoints.init(ctx)
        assertEquals("http://m.test/", Endpoints.media)
        assertEquals("http://a.test/x.mp3", Endpoints.audioUrl("http://a.test/x.mp3"))
    }

    @Test fun refreshPicksTheFirstLiveCandidate() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Paths under /down/ answer 503 and every other path answers 200 with no body.
        server.createContext("/") { ex -> ex.sendResponseHeaders(if (ex.requestURI.path.startsWith("/down/")) 503 else 200, -1); ex.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // refresh skips the 503 candidate and takes "/up/" ahead of "/also-up/", then saves it
            // as host.data.
            prefs.edit().putString("order.data", "$base/down/\n$base/up/\n$base/also-up/").commit()
            runBlocking { Endpoints.refresh(ctx) }
            assertEquals("$base/up/", Endpoints.data)
            assertEquals("$base/up/", prefs.getString("host.data", null))
        } finally { server.stop(0) }
    }
}
