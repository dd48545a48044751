/*
 * Builds two home-screen blocks in Compose: a feed of up to five recent rows and an admin
 * statistics card. ActivitySection turns the account's activity events into rows. Plays, likes and
 * favourites are deduplicated, revisions are merged per lesson, and joins are merged into one row.
 * It adds at most two newly released albums or lessons, then shows the newest five. Times are
 * epoch milliseconds, turned into relative labels by ago and dayAgo against the device's local
 * date. AdminStrip draws only once the account holds admin stats.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonRef
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Milliseconds in 24 hours; sets the 30-day and 14-day release windows below.
 */
private const val DAY = 86_400_000L

@Composable
fun ActivitySection() {
    val lib = LocalLib.current
    val account = LocalAccount.current
    val nav = LocalNav.current
    val player = LocalPlayer.current
    // Keyed on Unit, so loading starts once when the section enters composition; the rows below
    // are rebuilt from account.activity each time this function runs.
    LaunchedEffect(Unit) { account.loadActivity() }

    data class Item(
        val at: Long,
        val icon: ImageVector,
        val title: String,
        val caption: String,
        val onClick: (() -> Unit)?,
    )

    val items = mutableListOf<Item>()

    // 站内动态：收藏句子、在听/点赞/收藏（同一课同一种只算一次）、文字版修订（按课合并）、新听友加入（合并成一条）
    val seenFeed = mutableSetOf<String>()
    // Per lesson id: the time and reviser of the first edit event met in list order, plus a
    // running count of edit events.
    val revised = mutableMapOf<String, Triple<Long, LessonRef, Pair<String, Int>>>()
    var joinCount = 0
    var joinNewest = 0L
    val joinNames = mutableListOf<String>()
    account.activity.forEach { ev ->
        if (ev.kind == "join") {
            joinCount++
            joinNewest = maxOf(joinNewest, ev.at)
            // Only the first two named joiners are kept for the title; unnamed joins still count.
            ev.who?.let { if (joinNames.size < 2) joinNames += it }
            return@forEach
        }
        // Events with no lesson id, or an id the library cannot resolve, are dropped.
        val id = ev.lessonId ?: return@forEach
        val ref = lib.ref(id) ?: return@forEach
        val l = ref.lesson
        when (ev.kind) {
            "edit" -> revised[l.id] = revised[l.id]?.let {
                // A later edit keeps the first event's time and name and only bumps the count, so
                // three edits give "修订了文字版 3 段".
                Triple(it.first, it.second, it.third.copy(second = it.third.second + 1))
            } ?: Triple(ev.at, ref, (ev.who ?: "听友") to 1)
            "mark" -> items += Item(
                at = ev.at,
                icon = Icons.Outlined.FavoriteBorder,
                title = "「${ev.q}」",
                caption = "${l.speakerName} · ${ev.who ?: "有听友"}收藏了「${actTitle(l, ref.book)}」里的一句 · ${ago(ev.at)}",
                onClick = { player.play(l, ref.book, ev.s ?: 0.0) },
            )
            else -> {
                // add returns false for a repeated kind and lesson pair, so only the first such
                // event in list order becomes a row; kinds other than play, like and fav are also
                // recorded here before being dropped.
                if (!seenFeed.add(ev.kind + "|" + l.id)) return@forEach
                val (verb, icon) = when (ev.kind) {
                    "play" -> "在听" to Icons.Filled.PlayArrow
                    "like" -> "点了赞" to Icons.Outlined.ThumbUp
                    "fav" -> "收藏了" to Icons.Outlined.FavoriteBorder
                    else -> return@forEach
                }
                items += Item(
                    at = ev.at,
                    icon = icon,
                    title = actTitle(l, ref.book),
                    caption = "${l.speakerName} · ${ev.who?.plus(" ") ?: "有听友"}${verb} · ${ago(ev.at)}",
                    onClick = { nav.openLesson(l.id) },
                )
            }
        }
    }
    // One row per revised lesson, timed by its first-met edit event.
    revised.values.forEach { (t, ref, who) ->
        val (name, n) = who
        items += Item(
            at = t,
            icon = Icons.Outlined.Edit,
            title = actTitle(ref.lesson, ref.book),
            caption = "${ref.lesson.speakerName} · ${name} 修订了文字版${if (n > 1) " ${n} 段" else "一段"} · ${ago(t)}",
            onClick = { nav.openLesson(ref.lesson.id) },
        )
    }
    if (joinCount > 0) {
        val names = joinNames.joinToString("、")
        // With three joins and two names this gives "A、B 等 3 位新听友加入"; with two joins, both named,
        // "A、B 加入了"; with no names, only the count.
        val title = when {
            names.isEmpty() -> if (joinCount > 1) "${joinCount} 位新听友加入" else "一位新听友加入"
            joinCount > joinNames.size -> "$names 等 $joinCount 位新听友加入"
            else -> "$names 加入了"
        }
        items += Item(
            at = joinNewest,
            icon = Icons.Outlined.EmojiEvents,
            title = title,
            caption = ago(joinNewest),
            onClick = null,
        )
    }

    // 上新：近 30 天上线的专辑 / 近 14 天上线的课，最多取最新两条
    val now = System.currentTimeMillis()
    val fresh = mutableListOf<Item>()
    lib.books.forEach { book ->
        val added = lib.album(book)?.added?.take(10)?.let(::dayMs)
        // Albums count as new only within 30 days and not dated in the future.
        if (added != null && now - added < 30 * DAY && added <= now) {
            fresh += Item(
                at = added,
                icon = Icons.Outlined.GraphicEq,
                title = book.name,
                caption = "新专辑上线 · ${book.lessonCount} 课 · ${dayAgo(added)}",
                onClick = { nav.push(Route.Book(book.slug)) },
            )
        }
        book.lessons.forEach { l ->
            val day = l.day?.takeIf { it.matches(Regex("^\\d{4}-\\d\\d-\\d\\d$")) } ?: return@forEach
            val ms = dayMs(day) ?: return@forEach
            // Keeps lessons under 14 days old and allows dates up to a day ahead: tomorrow's noon
            // is 23 hours away at 13:00, so it is kept, but 26 hours away at 10:00, so it is
            // skipped.
            if (now - ms >= 14 * DAY || ms > now + DAY) return@forEach
            fresh += Item(
                at = ms,
                icon = Icons.Outlined.GraphicEq,
                title = actTitle(l, book),
                caption = "新课上线 · ${book.name} · ${l.speakerName} · ${dayAgo(ms)}",
                onClick = { nav.openLesson(l.id) },
            )
        }
    }
    // At most the two newest releases compete with the activity rows.
    items += fresh.sortedByDescending { it.at }.take(2)

    // With no rows at all, not even the section title is drawn.
    if (items.isEmpty()) return
    // Activity and release rows are merged by time, and the five newest are shown.
    val show = items.sortedByDescending { it.at }.take(5)

    SectionTitle("听友动态")
    Card {
        show.forEachIndexed { i, it ->
            if (i > 0) RowDivider()
            ListRow(
                title = it.title,
                subtitle = it.caption,
                onClick = it.onClick,
                leading = {
                    Box(
                        Modifier
                            .size(32.dp)
                            .background(T.soft, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Icon(it.icon, null, Modifier.size(16.dp), tint = T.brown) }
                },
            )
        }
    }
}

// 后台数据：只有账户拿到后台统计时才显示
@Composable
fun AdminStrip() {
    val account = LocalAccount.current
    val uid = account.session?.userId
    // Keyed on the user id, so signing in as someone else or signing out starts loading again.
    LaunchedEffect(uid) { account.loadAdminStats() }
    // Until stats arrive, the strip draws nothing.
    val stats = account.adminStats ?: return
    @Composable
    fun RowScope.Cell(value: Int, label: String, caption: String) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text("$value", color = T.brown, style = T.sans(22, FontWeight.SemiBold))
            Text(label, color = T.ink, style = T.sans(13))
            Text(caption, color = T.muted, style = T.sans(12),
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(T.surface, RoundedCornerShape(14.dp))
            .border(1.dp, T.line, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("后台数据 · 只有你看得到", color = T.muted, style = T.sans(12))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Cell(stats.visitorsToday, "今日访客", "7 天 ${stats.visitors7d}")
            Cell(stats.playsToday, "今日播放", "7 天 ${stats.plays7d} · 累计 ${stats.playsTotal}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Cell(stats.usersTotal, "注册", "7 天新增 ${stats.usersNew7d} · 活跃 ${stats.usersActive7d}")
            Cell(stats.reportsOpen, "待处理报错", "7 天修订 ${stats.edits7d}")
        }
    }
}

// 标题只是「第 N 课/场/讲」时带上专辑名
private fun actTitle(lesson: Lesson, book: Book): String =
    if (Regex("^第\\s*\\d+\\s*[课场讲]$").matches(lesson.title)) "${book.name} · ${lesson.title}" else lesson.title

private fun ago(t: Long): String {
    // Clamped at zero, so a timestamp in the future reads as 刚刚.
    val min = maxOf(0L, (System.currentTimeMillis() - t) / 60_000)
    return when {
        min < 1 -> "刚刚"
        min < 60 -> "$min 分钟前"
        // Hours are shown only within the same local day: an event at 23:30 seen at 00:40 is 70
        // minutes old but reads 昨天.
        localDay(t) == LocalDate.now() -> "${min / 60} 小时前"
        else -> dayAgo(t)
    }
}

private fun dayAgo(t: Long): String {
    // Counts calendar days in the device zone, not 24-hour spans; future dates give zero or less
    // and read 今天.
    val days = ChronoUnit.DAYS.between(localDay(t), LocalDate.now())
    return when {
        days <= 0 -> "今天"
        days == 1L -> "昨天"
        else -> "$days 天前"
    }
}

// yyyy-MM-dd 当天中午的时间戳；解析失败为 null
private fun dayMs(day: String): Long? = runCatching {
    // Pinned to noon in the device zone, so localDay on the result gives back the same date.
    LocalDate.parse(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}.getOrNull()

/**
 * Converts epoch milliseconds to a date in the device zone; ago and dayAgo both rely on it.
 */
private fun localDay(t: Long): LocalDate = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()
