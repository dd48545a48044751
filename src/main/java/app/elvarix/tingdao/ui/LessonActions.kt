/*
 * Lays out the like, favorite and share controls for one lesson in a row.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Store

/** 课程的动作：点赞、收藏，外加分享 */
class LessonActions(
    private val account: Account,
    private val lesson: Lesson,
    private val nav: Nav,
    private val store: Store,
) {

    @Composable
    operator fun invoke(receiver: RowScope) {
        // If toggleLike returns false, the login route is pushed instead.
        TextButton(
            onClick = remember(account, lesson, nav) {
                { if (!account.toggleLike(lesson.id)) nav.push(Route.Login) }
            },
        ) { LessonLikeContent(account, lesson)(this) }

        // A tap runs ToggleFavoriteCallback for this lesson. The heart icon shows the store's
        // current favorite state.
        IconButton(onClick = remember(store, lesson) { { ToggleFavoriteCallback(store, lesson, 1)() } }) {
            LessonFavoriteContent(store, lesson)()
        }

        LessonShareButton(lesson)
    }
}
