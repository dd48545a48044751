/*
 * Builds the optional study-material rows for one lesson inside a column: guide, transcript, PDF,
 * video and notes, each shown only when its data exists. Taps push a route on nav, flip the
 * caller-owned showTranscript state, or run a file or video callback with ctx. Dividers are placed
 * so that exactly one separates each pair of visible rows, with none before the first row or after
 * the last.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elvarix.tingdao.model.Guide
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Note
import app.elvarix.tingdao.model.Player

class LessonStudyRows(
    private val guide: Guide?,
    private val nav: Nav,
    private val lesson: Lesson,
    private val hasTranscript: Boolean,
    private val notes: List<Note>,
    private val showTranscript: MutableState<Boolean>,
    private val ctx: Context,
    private val player: Player,
) {
    @Composable
    fun ColumnScope.Content() {
        guide?.let { g ->
            ListRow(
                title          = g.title,
                subtitle       = g.caption,
                leading        = { RowIcon(Icons.Outlined.Forum) },
                trailing       = { Chevron() },
                onClick        = { nav.push(Route.Guide(lesson.id)) },
            )
            // A divider follows the guide row only when at least one later row will appear.
            if (hasTranscript || lesson.hasPDF || lesson.hasVideo || notes.isNotEmpty()) RowDivider()
        }

        if (hasTranscript) {
            ListRow(
                title           = "文字版",
                subtitle        = "本课内容的文字整理，可边听边读",
                leading         = { RowIcon(Icons.Outlined.Article) },
                trailing        = { Chevron() },
                onClick         = { showTranscript.value = true },
            )
            // Same rule: the divider below the transcript row depends only on rows further down.
            if (lesson.hasPDF || lesson.hasVideo || notes.isNotEmpty()) RowDivider()
        }

        if (lesson.hasPDF) {
            ListRow(
                title           = "${lesson.pdfLabel} PDF",
                // File name taken from the URL; no caption if it cannot be parsed
                subtitle        = runCatching { Uri.decode(Uri.parse(lesson.fileUrl).lastPathSegment) }.getOrNull(),
                leading         = { DescriptionRowIcon() },
                trailing        = { Chevron() },
                onClick         = { OpenFileCallback(ctx, lesson, 1)() },
            )
        }

        if (lesson.hasVideo) {
            // The PDF row draws no divider of its own, so the video row adds one above itself when
            // the PDF row is present.
            if (lesson.hasPDF) RowDivider()
            ListRow(
                title           = "视频",
                subtitle        = "在 YouTube 观看",
                leading         = { SmartDisplayRowIcon() },
                trailing        = { Chevron() },
                onClick         = { OpenVideoCallback(player, ctx, lesson, 1)() },
            )
        }

        if (notes.isNotEmpty()) {
            // Rows above the PDF already add their own divider below, so only a PDF or video row
            // needs one here; transcript followed by notes relies on the transcript block's
            // divider.
            if (lesson.hasPDF || lesson.hasVideo) RowDivider()
            // The subtitle shows the count, so three notes give "3 条".
            ListRow(
                title           = "我的笔记",
                subtitle        = "${notes.size} 条",
                leading         = { EditRowIcon() },
                trailing        = { Chevron() },
                onClick         = { nav.push(Route.Notes) },
            )
        }
    }
}
