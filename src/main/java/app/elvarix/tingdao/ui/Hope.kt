/*
 * Builds the Sunday-sermon screens from the shared library: a per-year archive of books in the
 * "主日" category, a flat list of lessons whose speaker field is "hope", and a card that links to
 * both. hopeLessons gathers and sorts the hope lessons, and each function that needs them calls it
 * again on the library from the composition locals. Rows navigate through the nav object, either
 * with Route values or with openLesson, and the play button hands the lesson and its book to the
 * player.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Guides
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.isFresh

/** Hope Bible Church Sunday sermons from every book, each paired with its book,
 *  ordered by the sermon's own date, newest first. */
private fun hopeLessons(library: Library): List<Pair<Book, Lesson>> =
    library.books
        .flatMap { b -> b.lessons.filter { it.speaker == "hope" }.map { b to it } }
        .sortedByDescending { it.second.day ?: "" }

/** The Sunday-sermon archive on its own — one book per year, newest year first. */
@Composable
fun GaoluScreen() {
    val nav = LocalNav.current
    val store = LocalStore.current
    val library = LocalLib.current
    // Book names are compared as strings, so four-digit year names such as "2024" and "2023" come
    // out newest first.
    val years = library.booksIn("主日").sortedByDescending { it.name }
    Page("林牧师 · 主日讲道") {
        Text(
            "林恩牧师（橡城华人希望教会）的主日讲道，按年份从新到旧。",
            style = T.sans(14), color = T.muted, modifier = Modifier.padding(bottom = 12.dp),
        )
        Card {
            years.forEachIndexed { i, book ->
                if (i > 0) RowDivider()
                // A count of zero is dropped from the subtitle by takeIf. For example, 3 done out
                // of 52 lessons with a latest date of 2024-05-05 gives "已听完 3 · 52 课 · 最新
                // 2024-05-05", while 0 done gives "52 课 · 最新 2024-05-05".
                val done = store.done(book)
                ListRow(
                    title = "${book.name} 年",
                    subtitle = listOfNotNull(
                        done.takeIf { it != 0 }?.let { "已听完 $it" }, "${book.lessonCount} 课",
                        book.latestDate?.let { "最新 $it" },
                    ).joinToString(" · "),
                    badge = book.isUpdating.takeIf { it }?.let { "更新中" },
                    onClick = { nav.push(Route.Book(book.slug)) },
                    leading = { BookCover(book, 44.dp) },
                    trailing = { Text("›", color = T.muted2, fontSize = 18.sp) },
                )
            }
        }
    }
}

/** The Hope Bible Church sermon page. */
@Composable
fun HopeScreen() {
    val nav = LocalNav.current
    val player = LocalPlayer.current
    // Lessons without a day sort last, because a null day is compared as an empty string.
    val list = hopeLessons(LocalLib.current)
    Page("希望圣经教会") {
        Text(
            "Hope Bible Church（加拿大安大略省 Oakville）主日讲道的中文配音，按讲道日期从新到旧排列。",
            style = T.sans(14), color = T.muted, modifier = Modifier.padding(bottom = 12.dp),
        )
        Card {
            // Each pair is destructured, so the row can show the owning book's name and pass the
            // book to the player.
            list.forEachIndexed { i, (book, l) ->
                if (i > 0) RowDivider()
                ListRow(
                    title = l.title,
                    subtitle = listOfNotNull(l.day, l.speakerName, book.name).joinToString(" · "),
                    badge = "新".takeIf { isFresh(l.day) },
                    onClick = { nav.openLesson(l.id) },
                    leading = { SpeakerMark(l.speakerName, 44.dp) },
                    trailing = {
                        IconButton(onClick = { player.play(l, book) }) {
                            Icon(Icons.Default.PlayArrow, "播放", tint = T.gold)
                        }
                    },
                )
                // Lessons without a guide get no extra row. When a guide exists, its row shares
                // the lesson's card slot, with a divider of its own.
                Guides.of(l)?.let { g ->
                    RowDivider()
                    ListRow(title = g.title, subtitle = g.caption,
                        onClick = { nav.push(Route.Guide(l.id)) },
                        leading = { Text("📘", fontSize = 16.sp) },
                        trailing = { Text("›", color = T.muted2, fontSize = 18.sp) })
                }
            }
        }
    }
}

/** The Sunday-sermon entries: the yearly archive and Hope Bible Church. A null [speaker]
 *  shows both; naming one keeps only the entries with lessons by that speaker. */
@Composable
fun SundayColumnsCard(speaker: String? = null, modifier: Modifier = Modifier) {
    val library = LocalLib.current
    val nav = LocalNav.current

    // These books are left unsorted, because only their count, their lesson sum and the maximum
    // date are used below.
    val years = library.booksIn("主日")
    // The archive shows when it has books and, if a speaker is named, one of its lessons is theirs.
    val showGao = years.isNotEmpty() &&
        (speaker == null || years.any { b -> b.lessons.any { it.speakerName == speaker } })
    // The speaker argument is compared with speakerName, not with the "hope" speaker field that
    // hopeLessons filtered on.
    val hope = hopeLessons(library).filter { speaker == null || it.second.speakerName == speaker }

    // When neither entry qualifies, only a placeholder text is shown and the function returns
    // before the Card.
    if (!showGao && hope.isEmpty()) {
        Text(
            "这一类暂时没有内容",
            style = T.sans(15), color = T.muted,
            modifier = Modifier.padding(16.dp),
        )
        return
    }

    Card(modifier) {
        if (showGao) {
            // This is the string maximum of the dates. It is null when no book has a date, and
            // then the " · 最新" suffix is left out. For example, 3 years holding 150 lessons gives
            // "3 个年份 · 150 篇 · 最新 2024-06-02".
            val latest = years.mapNotNull { it.latestDate }.maxOrNull()
            ListRow(
                "林牧师 · 主日讲道",
                "${years.size} 个年份 · ${years.sumOf { it.lessonCount }} 篇${latest?.let { " · 最新 $it" }.orEmpty()}",
                onClick = { nav.push(Route.Gaolu) },
                leading = { Text("✝️", fontSize = 22.sp) },
                trailing = { Text("›", color = T.muted2, fontSize = 18.sp) },
            )
        }
        if (hope.isNotEmpty()) {
            // A divider is drawn only when the archive row sits above this one.
            if (showGao) RowDivider()
            // The list is non-empty at this point and is sorted newest first, so its first entry
            // is the latest sermon.
            val latest = hope.first().second
            ListRow(
                "希望圣经教会 · 主日讲道",
                "${hope.size} 篇 · 最新 ${listOfNotNull(latest.day, latest.title).joinToString(" ")}",
                onClick = { nav.push(Route.Hope) },
                leading = { SpeakerMark(latest.speakerName, 44.dp) },
                trailing = { Text("›", color = T.muted2, fontSize = 18.sp) },
            )
        }
    }
}

/**
 * Shows the section title and card only when the card would have a row to show. The check matches
 * the card's own test for a null speaker, so the placeholder text never appears here.
 */
@Composable
fun HopeSection() {
    val library = LocalLib.current
    if (library.booksIn("主日").isEmpty() && hopeLessons(library).isEmpty()) return
    SectionTitle("主日讲道")
    SundayColumnsCard()
}
