/*
 * Fills a dropdown menu with two items for one lesson, copy and share, which both build the same
 * text from lessonShareText using the library, lesson and player. Each item first sets the shared
 * openState to false so the menu closes. Copy then puts the text on the clipboard and shows a
 * short toast, while share passes the text to shareText.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Library
import app.elvarix.tingdao.model.Player

internal class LessonShareMenuContent(
	private val clipboard: ClipboardManager,
	private val lib: Library,
	private val lesson: Lesson,
	private val player: Player,
	private val ctx: Context,
	private val openState: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke(columnScope: ColumnScope) {
		DropdownMenuItem(text = { Text("复制") }, onClick = {
					copyLesson(clipboard, ctx, openState, lib, lesson, player)
				})
		DropdownMenuItem(text = { Text("分享") }, onClick = {
					shareLesson(ctx, openState, lib, lesson, player)
				})
	}

	private fun copyLesson(
		clipboard: androidx.compose.ui.platform.ClipboardManager,
		ctx: Context,
		openState: MutableState<Boolean>,
		lib: Library,
		lesson: Lesson,
		player: Player,
	) {
		// The menu is closed before the text is built, so it is already dismissed even if a later
		// step fails.
		openState.value = false
		clipboard.setText(AnnotatedString(lessonShareText(lib, lesson, player)))
		Toast.makeText(ctx, "已复制，粘贴到微信发给朋友", Toast.LENGTH_SHORT).show()
	}

	private fun shareLesson(
		ctx: Context,
		openState: MutableState<Boolean>,
		lib: Library,
		lesson: Lesson,
		player: Player,
	) {
		openState.value = false
		shareText(ctx, lessonShareText(lib, lesson, player))
	}
}
