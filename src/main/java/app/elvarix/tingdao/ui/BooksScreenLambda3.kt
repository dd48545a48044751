package app.elvarix.tingdao.ui

import androidx.compose.runtime.MutableState

// One class serves several lambdas with the same captures; classId picks which one runs.
class BooksScreenLambda3(
    private val text: String,
    private val state: MutableState<String?>,
    private val classId: Int,
) : () -> Unit {
    /**
     * Ids 0 to 3 pick fixed actions; any other value, including out-of-range ones, runs
     * nameDialogAction.
     */
    override fun invoke(): Unit = when (classId) {
        0 -> booksScreenActionA(state, text)

        1 -> booksScreenActionB(state, text)

        2 -> booksScreenActionC(state, text)

        3 -> lessonStudySearchAction(state, text)

        else -> nameDialogAction(state, text)
    }
}
