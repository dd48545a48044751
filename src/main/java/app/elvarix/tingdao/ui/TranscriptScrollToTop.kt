package app.elvarix.tingdao.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

// Scrolls the transcript list back to its first item.
internal class TranscriptScrollToTop(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the animation finishes; cancelling the calling scope stops the scroll.
        listState.animateScrollToItem(0)
    }
}
