/*
 * Draws the like thumb for a lesson in a row. The icon is filled when the lesson id is in the
 * account's likes, and the total count follows it.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Lesson

/** 点赞：亮了是你赞过，旁边的数字是这一课总共被点了多少。 */
class LessonLikeContent(
    private val account: Account,
    private val lesson: Lesson,
) {

    @Composable
    operator fun invoke(receiver: RowScope) {
        val liked = lesson.id in account.myLikes
        Icon(
            imageVector = if (liked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
            contentDescription = "点赞",
            tint = T.brown,
        )
        // With a count of zero, only the icon shows. With 3 likes, the text reads "3" followed by
        // a space.
        if (account.likeCount(lesson.id) > 0) {
            Text("${account.likeCount(lesson.id)} ", color = T.brown, style = T.sans(13))
        }
    }
}
