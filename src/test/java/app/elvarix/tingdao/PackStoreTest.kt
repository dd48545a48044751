package app.elvarix.tingdao

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The web pack update against the stand-in's packs: pack/ (web-2), pack-next/ (web-3), pack-bad/. */
@RunWith(RobolectricTestRunner::class)
class PackStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun PackStore.checkAt(dir: String): JSONObject {
        // base must be set before check, because check reads it to find the pack.
        base = StandIn.base + dir
        // Runs check off the main thread and suspends until its callback hands back the result
        // JSON.
        return offMain { suspendCoroutine { c -> check(true) { c.resume(it) } } }
    }
    /**
     * The !! makes the test fail if the store serves nothing for that path.
     */
    private fun PackStore.served(path: String) = handle(path)!!.data.bufferedReader().readText()
    private fun JSONObject.counts() = listOf(getString("status"), getString("bundleId"), getInt("downloadedFiles"), getInt("reusedFiles"))

    @Test fun checkAppliesANewBundleAndReusesUnchangedFiles() {
        val store = PackStore(ctx)
        assertEquals("web-1", store.currentBundleId)
        assertTrue(store.served("app.js").contains("web-1"))
        // Only app.js changed from the bundled base.
        assertEquals(listOf("applied", "web-2", 1, 2), store.checkAt("pack/").counts())
        assertTrue(store.served("app.js").contains("web-2"))
        assertTrue(store.served("/").contains("<div id=\"app\">"))
        // A fresh PackStore still sees web-2, so the applied bundle survives a restart.
        assertEquals("web-2", PackStore(ctx).currentBundleId)
        // Only style.css changed from web-2: app.js comes from the active bundle.
        assertEquals(listOf("applied", "web-3", 1, 2), store.checkAt("pack-next/").counts())
        assertTrue(store.served("style.css").contains("line-height"))
        // app.js still holds web-2 text because it was reused, not downloaded again.
        assertTrue(store.served("app.js").contains("web-2"))
    }

    @Test fun aFileFailingItsSha256KeepsTheOldBundle() {
        val store = PackStore(ctx)
        store.checkAt("pack/")
        // The bad pack yields an error result and the bundle id stays web-2.
        val r = store.checkAt("pack-bad/")
        assertEquals("error" to "web-2", r.getString("status") to r.getString("bundleId"))
        assertEquals("web-2", store.currentBundleId)
        assertTrue(store.served("app.js").contains("web-2"))
    }
}
