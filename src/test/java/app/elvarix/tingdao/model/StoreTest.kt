/*
 * Checks that Store keeps its state on disk and merges both sync formats. Each test writes through
 * one Store and reads through a new Store on the same Context, so a check passes only if the state
 * was written to files and read back. The mergeSync test hands the exported JSON to a second Store
 * kept in its own folder, and the D1 test covers array rows, id canonicalising and the payload of
 * changes since a time.
 */
package app.elvarix.tingdao.model

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /** A second device: its own filesDir. */
    private val other = object : ContextWrapper(ctx) {
        // The second Store lives in a subfolder of the real filesDir, made up front, so its files
        // never mix with those of Store(ctx).
        override fun getFilesDir() = File(ctx.filesDir, "other").apply { mkdirs() }
    }

    @Test fun stateSurvivesANewStore() {
        val s = Store(ctx)
        s.record("a", 95.0, 100.0)
        s.record("b", 10.0, 100.0)
        s.finish("c")
        s.toggleFavorite("b")
        // The text is kept trimmed, and the whitespace-only note after it is dropped, so only "一句"
        // comes back.
        s.addNote("a", 12.0, "  一句  ")
        s.addNote("a", 1.0, "   ")
        // toggleMark returns true when it adds: 12.34 s falls in tenth-second bucket 123, which
        // joined with the 2 gives the key "123:2".
        assertTrue(s.toggleMark("a", 12.34, 2, "太初有道"))
        s.autoNext = true
        val t = Store(ctx)
        // a, recorded at 95 of 100, already counts as finished; b, at 10 of 100, does not; c was
        // finished outright.
        assertEquals(listOf(true, false, true), listOf("a", "b", "c").map { t.isFinished(it) })
        assertEquals(0.1, t.fraction("b"), 1e-9)
        assertEquals(setOf("a", "b"), t.favorites.map { it.lessonId }.toSet())   // a mark stars its lesson
        assertEquals(listOf("一句"), t.notesFor("a").map { it.text })
        assertEquals(listOf("123:2"), t.marksFor("a").map { it.key })
        assertTrue(t.autoNext)
        t.toggleFavorite("b"); t.deleteNote(t.notes[0].id)
        // The same time and index now remove the mark and return false, and u shows that a keeps
        // its star.
        assertFalse(t.toggleMark("a", 12.34, 2, "太初有道"))
        val u = Store(ctx)
        assertEquals(listOf("a"), u.favorites.map { it.lessonId })
        assertTrue(u.notes.isEmpty() && u.marksFor("a").isEmpty())
    }

    @Test fun mergeSyncIsTimestampWinsAndTombstonesHold() {
        val old = JSONObject("""{"progress":{"x":{"position":10,"duration":100,"finished":true,"lastPlayed":100}},
            "favorites":{"f":{"at":100,"removed":false,"t":12.5},"g":{"at":100,"removed":false}},
            "notes":{"n1":{"lessonId":"x","time":3,"text":"旧笔记","created":100}},
            "marks":{"x":{"123:2":{"at":100,"s":12.3,"i":2,"q":"太初有道"}}}}""")
        val s = Store(ctx)
        s.mergeSync(old)
        assertEquals(12.5, s.favorite("f")!!.t!!, 0.0)
        // Every row here is newer except g's removal at 50, which is older than its add at 100 and
        // so is ignored.
        s.mergeSync(JSONObject("""{"progress":{"x":{"position":40,"duration":100,"finished":false,"lastPlayed":200}},
            "favorites":{"f":{"at":200,"removed":true},"g":{"at":50,"removed":true}},
            "notes":{"n1":{"deleted":200}},"marks":{"x":{"123:2":{"at":200,"removed":true}}}}"""))
        s.mergeSync(old)   // an older copy brings nothing back
        assertEquals(40.0, s.progress("x")!!.position, 0.0)
        // Finished stays true although the newer row at 200 says false; only the position follows
        // that row.
        assertTrue(s.isFinished("x"))
        assertEquals(listOf("g"), s.favorites.map { it.lessonId })
        assertTrue(s.notes.isEmpty() && s.marksFor("x").isEmpty())
        // The export carries the tombstones, and another device takes the same state from it.
        val out = s.exportSync()
        assertTrue(out.getJSONObject("favorites").getJSONObject("f").getBoolean("removed"))
        assertEquals(200L, out.getJSONObject("notes").getJSONObject("n1").getLong("deleted"))
        assertTrue(out.getJSONObject("marks").getJSONObject("x").getJSONObject("123:2").getBoolean("removed"))
        val o = Store(other)
        o.mergeSync(old); o.mergeSync(out)
        assertEquals(listOf("g"), o.favorites.map { it.lessonId })
        assertTrue(o.notes.isEmpty() && o.marksFor("x").isEmpty())
    }

    @Test fun d1DeltaMergesCanonicalIdsAndPayloadSendsChangesSince() {
        val s = Store(ctx)
        s.mergeD1Sync(JSONObject("""{"progress":[{"lessonId":"https://a.example/audio/rom-01.mp3第1课","position":5,"duration":60,"lastPlayed":100}],
            "favorites":[{"lessonId":"f","at":100,"t":null}],
            "marks":[{"lessonId":"x","key":"123:2","q":"太初有道","at":100}],
            "notes":[{"id":"N1","lessonId":"x","text":"笔记","time":1,"created":100},{"id":"n2","deleted":100}]}"""))
        // The address part and the .mp3 are dropped from the incoming id, so the row is read back
        // under rom-01第1课.
        assertEquals(5.0, s.progress("rom-01第1课")!!.position, 0.0)
        assertNull(s.favorite("f")!!.t)
        assertEquals(12.3, s.marksFor("x").single().s, 1e-9)   // from the key's tenth-second bucket
        // Note ids come back lowercased, and n2 arrives only as a deletion, so it is not listed.
        assertEquals(listOf("n1"), s.notes.map { it.id })
        // On an equal lastPlayed the remote row wins, keeping the longer duration.
        s.mergeD1Sync(JSONObject("""{"progress":[{"lessonId":"rom-01第1课","position":7,"duration":30,"lastPlayed":100}]}"""))
        assertEquals(7.0 to 60.0, s.progress("rom-01第1课")!!.let { it.position to it.duration })
        val full = s.buildD1Payload(0)
        // Since 0, every row goes out, tombstones included: notes holds n1 and n2's deletion.
        assertEquals(listOf(1, 1, 1, 2), listOf("progress", "favorites", "marks", "notes").map { full.getJSONArray(it).length() })
        s.record("y", 1.0, 10.0)
        // The merged rows carry times of 100, far below the clock, while record stamps y now, so
        // only y's progress row is expected.
        val delta = s.buildD1Payload(System.currentTimeMillis())
        assertEquals("y", delta.getJSONArray("progress").getJSONObject(0).getString("lessonId"))
        assertEquals(listOf(1, 0, 0, 0), listOf("progress", "favorites", "marks", "notes").map { delta.getJSONArray(it).length() })
    }
}
