package app.elvarix.tingdao.ui

// Shared callback; [variant] decides how the captured [target] is interpreted.
class CapturedValueCallback(
    val variant: Int,
    val target: Any?,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (variant) {
            // target must match the variant's type, otherwise the cast throws when invoked.
            0 -> playerScreenCallbackAction(target as Function1<*, *>)
            else -> albumsScreenAction(target as String)
        }
    }
}
