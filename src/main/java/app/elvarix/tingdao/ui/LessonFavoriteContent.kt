/*
 * Draws the favorite heart for a lesson in brown: filled when the store reports it as a favorite,
 * outlined otherwise. It holds no state and reads the store on each composition.
 */
package app.elvarix.tingdao.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Store

class LessonFavoriteContent(private val store: Store, private val lesson: Lesson) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (store.isFavorite(lesson.id)) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            contentDescription = "收藏",
            tint = T.brown,
        )
    }
}
