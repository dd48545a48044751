/*
 * Renders a lesson's study guide inside a column page. If the lesson or guide is missing, it shows
 * only an error message. Otherwise it shows a byline, audio controls when the lesson has audio,
 * the guide text with loading and failure states, and a card linking back to the lesson. The
 * caller owns the md and failed states. Writing to them recomposes this content, and md having a
 * value wins over failed.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Endpoints
import app.elvarix.tingdao.model.Guide
import app.elvarix.tingdao.model.LessonRef
import app.elvarix.tingdao.model.Player
import app.elvarix.tingdao.model.fullTitle
import app.elvarix.tingdao.model.hashKey

// Page content of GuideScreen
class GuideScreenContent(
    private val ref: LessonRef?,
    private val guide: Guide?,
    private val nav: Nav,
    private val ctx: Context,
    private val md: MutableState<String?>,
    private val failed: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The ColumnScope argument is not used. All layout happens in the Column below.
     */
    @Composable
    override fun invoke(page: ColumnScope) {
    // This local copy shadows the property, so the null check narrows ref to non-null for the rest
    // of the body.
    val ref = ref
    // Both ref and guide must be non-null. If either is missing, the method returns early and none
    // of the composition locals below are read.
    if (ref == null || guide == null) {
        Text(
            "这份资料暂时打不开",
            Modifier.padding(16.dp),
            color = T.muted,
            style = T.sans(15),
        )
        return
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 40.dp),
    ) {
        // Composition locals can only be read during composition, not inside onClick. So the
        // player and clipboard are captured here for the button lambdas.
        val player = LocalPlayer.current
        val clipboard = LocalClipboardManager.current
        // Byline: the lesson's full title and speaker.
        Text(
            "讲道：${fullTitle(ref.book, ref.lesson)} · ${ref.lesson.speakerName}",
            Modifier.padding(top = 8.dp, bottom = 10.dp),
            color = T.muted,
            style = T.sans(13),
        )
        // The three audio buttons appear only when the lesson has an audio URL. Lessons without
        // audio show just the byline and the guide.
        if (ref.lesson.audioUrl != null) {
            PrimaryButton("播放讲道音频", onClick = { playLesson(player, ref) })
            Row(
                Modifier.padding(top = 10.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PrimaryButton("打开播放页", onClick = { openLesson(nav, ref) }, modifier = Modifier.weight(1f), outlined = true)
                PrimaryButton("复制链接", onClick = { copyLink(clipboard, ref, ctx) }, modifier = Modifier.weight(1f), outlined = true)
            }
        }
        // There are three states. Any loaded text is shown even if failed is true. With no text,
        // failed chooses the error message over the loading message.
        val body = md.value
        if (body != null) MarkdownBody(body)
        else if (failed.value)
            Text(
                "资料暂时打不开，稍后再试",
                Modifier.padding(top = 16.dp),
                color = T.muted,
                style = T.sans(15),
            )
        else
            Text(
                "正在取资料…",
                Modifier.padding(top = 16.dp),
                color = T.muted,
                style = T.sans(15),
            )
        // Link back to the lesson.
        Card(Modifier.padding(top = 16.dp)) {
            // This row opens the same lesson screen as the "打开播放页" button. It is shown even when
            // the lesson has no audio.
            ListRow(
                title = "回到讲道",
                subtitle = fullTitle(ref.book, ref.lesson),
                onClick = { nav.openLesson(ref.lesson.id) },
                leading = { Text("↩", color = T.muted) },
                trailing = { Text("›", color = T.muted) },
            )
        }
    }
    }

    /**
     * Tapping while this lesson is already playing does nothing. This is not a pause toggle.
     */
    private fun playLesson(player: Player, ref: LessonRef) {
        // If not current, play the lesson in its book; if current and paused, resume.
        if (!player.isCurrent(ref.lesson)) player.play(ref.lesson, ref.book)
        else if (!player.isPlaying) player.resume()
    }

    /**
     * This matches the back-to-lesson card's action and navigates by lesson id.
     */
    private fun openLesson(nav: Nav, ref: LessonRef) = nav.openLesson(ref.lesson.id)

    /**
     * Example: for base B and key K, the link is "B#/guide/K".
     */
    private fun copyLink(clipboard: ClipboardManager, ref: LessonRef, ctx: Context) {
        // Copies the shareable guide link.
        clipboard.setText(AnnotatedString("${Endpoints.data}#/guide/${hashKey(ref.lesson.id)}"))
        // ctx is used only for this confirmation toast.
        Toast.makeText(ctx, "链接已复制", Toast.LENGTH_SHORT).show()
    }
}
