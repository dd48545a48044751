package app.elvarix.tingdao.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// One class serves several lambdas with the same captures; classId picks which one runs.
class SpeakerChipClick(
    private val text: String,
    private val preferences: SharedPreferences,
    private val state: MutableState<String?>,
    private val classId: Int,
) : () -> Unit {
    /**
     * classId 0 selects the speaker text; every other value, including negative ones, toggles it
     * (tapping the selected speaker again clears it).
     */
    override fun invoke(): Unit = when (classId) {
        0 -> setSpeaker(
            preferences,
            state,
            text,
        )

        else -> setSpeaker(
            preferences,
            state,
            if (state.value == text) null else text,
        )
    }
}
