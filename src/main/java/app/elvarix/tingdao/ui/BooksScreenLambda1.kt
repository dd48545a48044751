package app.elvarix.tingdao.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// One class serves several lambdas with the same captures; classId picks which one runs.
class BooksScreenLambda1(
    private val text: String,
    private val preferences: SharedPreferences,
    private val state: MutableState<String?>,
    private val classId: Int,
) : () -> Unit {
    /**
     * classId 0 runs booksScreenPrefsA; every other value, including negative ones, runs
     * booksScreenPrefsB.
     */
    override fun invoke(): Unit = when (classId) {
        0 -> booksScreenPrefsA(
            text,
            preferences,
            state,
        )

        else -> booksScreenPrefsB(
            text,
            preferences,
            state,
        )
    }
}
