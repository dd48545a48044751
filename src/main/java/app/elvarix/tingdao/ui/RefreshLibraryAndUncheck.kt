/*
 * Suspends while the library refreshes now, then resets the shared checking flag to false.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/** 立即刷新课程清单，完成后把“检查中”状态复位。 */
internal suspend fun refreshLibraryAndUncheck(ctx: Context, checking: MutableState<Boolean>) {
    refreshLibraryNow(ctx)
    checking.value = false
}
