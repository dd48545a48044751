/*
 * Builds the lazy-list header for a lesson's transcript: its full title, a note on how the text
 * was made with usage hints, then the source note.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.fullTitle

// Header item of the transcript list: title, how the text was made, and the source note.
internal fun transcriptListItem(book: Book, lesson: Lesson): @Composable LazyItemScope.() -> Unit = {
  Column(Modifier.padding(bottom = 8.dp), Arrangement.Top, Alignment.Start) {
    Text(fullTitle(book, lesson), color = T.brown, style = T.serif(22))
    var disclaimer: String = "由本课录音整理，可能有个别字词出入"
    // Books in the 笔记 category get a note that the text is an editor's summary, not the speaker's
    // words.
    if (book.category == "笔记") {
      disclaimer = "听到编辑按原讲道整理的要点笔记，不是讲员本人的讲话，内容以原文为准"
    }
    // The chosen note is joined with long-press hints for saving, highlighting, copying or
    // reporting a line.
    Text("$disclaimer；长按一句可以收藏并加亮（能收藏很多句，同时复制这句，再长按取消），也可以从提示里报错字", color = T.muted, style = T.sans(13))
    SourceNote(lesson, Modifier.padding(top = 8.dp))
  }
}
