package app.elvarix.tingdao.model

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val lib by lazy { Library.load(ctx) }
    private fun book(name: String) = lib.bookNamed(name)!!

    @Test fun loadsTheBundledCatalogueByCategory() {
        assertEquals(listOf("旧约", "新约", "主日", "专辑"), lib.categories)
        assertEquals(listOf("创世记", "诗篇"), lib.booksIn("旧约").map { it.name })
        assertEquals(listOf("约翰福音", "罗马书", "使徒行传"), lib.booksIn("新约").map { it.name })
        assertEquals(listOf("2025", "2024"), lib.booksIn("主日").map { it.name })
        // Albums follow albums.json's order; a 系列 book without an entry goes last.
        assertEquals(listOf("信心的功课", "恩典的福音", "祷告的生活"), lib.albumBooks.map { it.name })
        assertEquals("covers/faith.png", lib.album(book("信心的功课"))?.cover)
        assertEquals(listOf("诗篇"), lib.booksIn("旧约", "寇绍涵").map { it.name })
        // A name drops a Chinese title's spaces and keeps an English title's.
        assertEquals(listOf("约翰福音上", "Joy in the Wilderness"), listOf("约翰 福音 上 – 卷一", "Joy in the Wilderness – Hope")
            .map { Book(it, "", "系列", 0, null, null, emptyList()).name })
    }

    @Test fun renumbersMergesAndGroupsSeries() {
        // 上1 上2 下1 by one teacher become 第N课; the parsed label stays.
        assertEquals(listOf("第 1 课", "第 2 课", "第 3 课"), book("诗篇").lessons.map { it.title })
        assertEquals("上1", book("诗篇").lessons[0].lesson)
        // 使徒行传 drops the repeated round and its count follows.
        assertEquals(listOf(2, 2), book("使徒行传").let { listOf(it.lessonCount, it.lessons.size) })
        // 约翰福音 – 上 and – 下 are one book under the first's slug, with the widest dates.
        val john = book("约翰福音")
        assertEquals("/新约/约翰福音-上/", john.slug)
        assertEquals(listOf(3, 3), listOf(john.lessonCount, john.lessons.size))
        assertEquals("2023-09-03" to "2023-10-01", john.earliestDate to john.latestDate)
        assertNull(lib.book("/新约/约翰福音-下/"))
        // One series per teacher (names normalized); a multi-teacher 第N场 album is one flat series.
        assertEquals(listOf("高路", "李牧师"), lib.series(book("创世记")).map { it.teacher })
        val faith = lib.series(book("信心的功课")).single()
        assertEquals("多位讲员" to true, faith.teacher to faith.flat)
        assertEquals(listOf("第1场 信心的根基", "第2场 信心与行为", "第3场 信心的试炼"), faith.lessons.map { it.title })
    }

    @Test fun searchChaptersAndNext() {
        // Traditional characters find simplified titles; a book name matches as a book.
        val (books, lessons) = lib.search("禱告")
        assertEquals(listOf("祷告的生活"), books.map { it.name })
        assertEquals(setOf("信心的祷告", "祷告的操练", "在等候中祷告"), lessons.map { it.second.title }.toSet())
        assertTrue(lib.search("  ").second.isEmpty())
        // Chapters gather refs from every book; lessons without refs are left over.
        val (chapters, rest) = lib.chaptersOf(book("罗马书"))
        assertEquals(listOf(1, 3, 4, 5, 8), chapters.map { it.first })
        assertEquals(setOf("第2课 因信称义", "在苦难中的盼望"), chapters.first { it.first == 5 }.second.map { it.lesson.title }.toSet())
        assertEquals(listOf("第 2 课"), rest.map { it.title })
        // next follows the series, across teachers in a flat one.
        val faith = lib.series(book("信心的功课")).single().lessons
        assertEquals(faith[1], lib.next(faith[0].id))
        assertNull(lib.next(faith[2].id))
        assertNull(lib.next("unknown"))
    }

    @Test fun idRules() {
        assertEquals("ch 1", audioStem("https://a.example/audio/ch%201.mp3?x=1#t"))
        assertEquals("", audioStem(null))
        assertEquals("ch 1?x", canonLessonId("audio/ch%201.mp3?x"))
        assertEquals("rom-01第1课", canonLessonId("https://a.example/audio/rom-01.mp3#TRPLINKPROCESSED第1课"))
        assertEquals("rom-01第1课", canonLessonId("rom-01第1课"))
        val l = book("罗马书").lessons[0]
        assertEquals("rom-01第1课 福音的大能2024-01-07麦克阿瑟", l.id)
        // 32-bit FNV-1a in base 36: the empty string gives the offset basis 2166136261.
        assertEquals("ztntfp", hashKey(""))
        assertEquals("1r9wi7g", hashKey("a"))
    }

    @Test fun dailyVerseFollowsTheDayOfTheYear() {
        assertEquals(5, DailyVerses.all(ctx).size)
        assertEquals("约翰福音 3:16", DailyVerses.today(ctx, LocalDate.of(2025, 1, 2))?.ref)
        assertEquals("诗篇 23:1", DailyVerses.today(ctx, LocalDate.of(2025, 1, 6))?.ref)
    }
}
