package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Store

// Shared callback; [variant] selects the store action that runs.
class StoreCallback(
    val store: Store,
    val variant: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Variant 2 and every value outside 0 and 1 run the second study action.
        return when (variant) {
            0 -> playerScreenStoreAction(store)
            1 -> studyScreenFirstStoreAction(store)
            else -> studyScreenSecondStoreAction(store)
        }
    }
}
