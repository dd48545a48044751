package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer

// Shared recomposition callback; [variant] selects which composable is restarted.
class RecomposeCallback(
    val action: Function0<*>,
    val callback: Function1<*, *>,
    val changedFlags: Int,
    val variant: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, flags: Int): Any? {
        // Every variant other than 0 goes to the player screen, so a new variant needs its own
        // branch here.
        return when (variant) {
            0 -> controlBtnRecompose(action, callback, changedFlags, composer, flags)
            else -> playerScreenRecompose(action, callback, changedFlags, composer, flags)
        }
    }
}
