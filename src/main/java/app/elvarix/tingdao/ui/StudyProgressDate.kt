/*
 * Shows a progress row's last-played date via monthDay, in muted 13-size text.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.elvarix.tingdao.model.LessonProgress
import app.elvarix.tingdao.model.monthDay

// 进度行右侧：上次播放的日期
@Composable
private fun ProgressDate(p: LessonProgress) {
    Text(monthDay(p.lastPlayed), style = T.sans(13), color = T.muted)
}
