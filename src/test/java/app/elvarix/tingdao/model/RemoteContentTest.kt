package app.elvarix.tingdao.model

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.elvarix.tingdao.StandIn
import app.elvarix.tingdao.offMain
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The content fetches of model/ against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner::class)
class RemoteContentTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val base get() = StandIn.base
    /**
     * Throws if the book "2025" has no lesson whose speaker is "hope".
     */
    private fun hopeLesson(lib: Library) = lib.bookNamed("2025")!!.lessons.first { it.speaker == "hope" }

    @Before fun point() = StandIn.point(ctx)

    @Test fun refreshPicksTheLiveStandInOverDeadBuiltIns() {
        // Only the last data pick is known; the candidate lists come from its endpoints.json.
        val prefs = ctx.getSharedPreferences("endpoints", Context.MODE_PRIVATE)
        // clear() drops every cached order and pick, so the other roles can come only from the
        // endpoints.json served at the data base.
        prefs.edit().clear().putString("host.data", base).commit()
        Endpoints.init(ctx)
        runBlocking { Endpoints.refresh(ctx) }
        assertEquals(listOf(base, base, base, StandIn.api), listOf(Endpoints.audio, Endpoints.data, Endpoints.media, Endpoints.sync))
        assertEquals(base, prefs.getString("host.audio", null))
        assertEquals(StandIn.api, prefs.getString("order.sync", null))
    }

    @Test fun libraryUpdateTakesTheUpdateThenKeepsIt() {
        // Before any fetch, Library.load gives the bundled catalogue's latest Sunday.
        assertEquals("风暴中的信心", Library.load(ctx).latestSunday?.second?.title)   // bundled, as at startup
        assertTrue(runBlocking { LibraryUpdate.fetch(ctx) })
        assertFalse(runBlocking { LibraryUpdate.fetch(ctx) })   // 304 on the stored ETag
        val lib = Library.load(ctx)
        assertEquals("复活的盼望", lib.latestSunday?.second?.title)
        assertEquals(base + "audio/gaolu/2025-04-20.wav", lib.latestSunday?.second?.audioUrl)
        assertTrue(LibraryUpdate.lastUpdated(ctx) > 0)
    }

    /**
     * The bundled catalogue has no album for 祷告的生活. The fetch adds one, and it sorts first under
     * "new".
     */
    @Test fun albumsFetchAddsAnAlbum() {
        val prayer = Library.load(ctx).bookNamed("祷告的生活")!!
        assertNull(Library.load(ctx).album(prayer))
        assertTrue(runBlocking { Albums.fetch(ctx) })
        assertFalse(runBlocking { Albums.fetch(ctx) })   // unchanged
        val lib = Library.load(ctx)
        assertEquals("covers/prayer.png", lib.album(prayer)?.cover)
        assertEquals("祷告的生活", lib.albumsSorted("new").first().name)
    }

    @Test fun sourcesGiveNoticesAndIntro() {
        Sources.load(ctx)
        val lib = Library.load(ctx)
        val rom = lib.bookNamed("罗马书")!!.lessons[0]
        val n = Sources.of(rom)!!
        assertEquals("本课音频由恩典事工授权转载，仅供个人学习。", n.text)
        assertEquals("The Power of the Gospel", n.orig?.title)
        assertEquals(base + "audio/intro/gty.wav", Sources.introUrl(rom, null))
        // A lesson's only alternative audio plays without the intro, so introUrl returns null for
        // it.
        assertNull(Sources.introUrl(rom, rom.audioAlts.single()))   // 英文原声 plays without the intro
        assertNull(Sources.of(hopeLesson(lib))!!.orig)
        // The fetched sources add an original title to the hope lesson, which had none in the
        // bundled data.
        assertTrue(offMain { Sources.fetch(ctx) })
        assertEquals("Faith in the Storm", Sources.of(hopeLesson(lib))!!.orig?.title)
    }

    @Test fun speakersAndShortIds() {
        offMain { Speakers.fetch(ctx) }
        assertEquals("约翰·麦克阿瑟", Speakers.full("麦克阿瑟"))
        assertTrue(Speakers.noPastor("李牧师"))
        assertEquals("avatars/kou-v3.webp", Speakers.table!!.first { it.first == "寇绍涵" }.second)
        runBlocking { ShortIds.fetch(ctx) }
        val lib = Library.load(ctx)
        val rom = lib.bookNamed("罗马书")!!
        // A book or lesson with a short id shares as base + "s/<id>". A book without one falls
        // back to base + "?b=" + hashKey of "category|name".
        assertEquals(listOf(base + "s/rom", base + "s/rom-1"), listOf(rom.shareUrl, rom.lessons[0].shareUrl))
        assertEquals(base + "?b=" + hashKey("旧约|创世记"), lib.bookNamed("创世记")!!.shareUrl)
    }

    @Test fun guidesListAndMarkdown() {
        offMain { Guides.fetch(ctx) }
        // Both guides carry the same title.
        assertEquals(listOf("讲道后小组讨论", "讲道后小组讨论"), Guides.list.map { it.title })
        val g = Guides.of(hopeLesson(Library.load(ctx)))!!
        assertTrue(runBlocking { Guides.text(ctx, g) }!!.startsWith("# 风暴中的信心"))
    }

    @Test fun sermonNotesListMarkdownAndBooks() {
        assertTrue(offMain { SermonNotes.fetch(ctx) })
        assertEquals(listOf("2025-02-02-hope", "2025-02-09-prayer"), SermonNotes.list.map { it.id })
        val note = SermonNotes.byId("2025-02-09-prayer")!!
        assertTrue(runBlocking { SermonNotes.text(ctx, note) }!!.contains("大有功效"))
        // Notes with audio are books of 笔记 in the library, grouped by series.
        val book = Library.load(ctx).booksIn("笔记").single()
        assertEquals("主日笔记", book.name)
        val l = book.lessons.single()
        assertEquals(listOf("2025-02-02-hope", "笔记朗读", base + "audio/notes/2025-02-02-hope.wav"), listOf(l.noteId, l.audioLabel, l.audioUrl))
    }

    /**
     * UNDISPATCHED runs load() up to its first suspension, and then the job is cancelled.
     * isLoading must be false afterwards, or the second load would not fetch again.
     */
    @Test fun aTranscriptFetchCancelledWithItsCallerIsMadeAgain() {
        val l = Lesson("cancelled", "2024-06-02", "麦克阿瑟", "audio/macarthur/cancelled.wav", null, null, null)
        runBlocking { launch(start = CoroutineStart.UNDISPATCHED) { Transcripts.load(l) }.cancel() }
        assertFalse(Transcripts.isLoading(l))
        runBlocking { Transcripts.load(l) }
        // An empty list, not null, shows that the fetch ran and found no transcript.
        assertEquals(emptyList<TranscriptSeg>(), Transcripts.segments(l))   // looked: the stand-in has none
    }

    /**
     * Enabled English sermons add an "英文" category as the last one. Disabling them removes the
     * books at the next Library.load, with no fetch in between.
     */
    @Test fun englishSermonsJoinTheLibraryWhenEnabled() {
        assertTrue(EnglishSermons.enabled(ctx))
        assertTrue(runBlocking { EnglishSermons.fetch(ctx) })
        assertFalse(runBlocking { EnglishSermons.fetch(ctx) })   // 304 on the stored ETag
        val lib = Library.load(ctx)
        assertEquals("英文", lib.categories.last())
        val en = lib.booksIn("英文").single()
        assertEquals("Romans" to "麦克阿瑟", en.name to en.lessons[0].speakerName)
        EnglishSermons.setEnabled(ctx, false)
        assertTrue(Library.load(ctx).booksIn("英文").isEmpty())
    }
}
