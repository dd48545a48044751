package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Player

// Shared callback; [variant] selects the player action that runs.
class PlayerCallback(
    val player: Player,
    val variant: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Values above 1 and below 0 all run the third action.
        return when (variant) {
            0 -> firstPlayerAction(player)
            1 -> secondPlayerAction(player)
            else -> thirdPlayerAction(player)
        }
    }
}
