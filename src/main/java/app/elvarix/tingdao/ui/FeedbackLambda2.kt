package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer

/** Dispatches, by [classId], to one of several composable lambdas that capture a String and an Int. */
@Suppress("ClassName", "FunctionName", "LocalVariableName", "UNCHECKED_CAST", "UnusedParameter", "UNUSED_ANONYMOUS_PARAMETER")
internal class FeedbackLambda2(private val text: String, private val number: Int, private val classId: Int, ): (Any?, Any?) -> Any? {
  /**
   * Any classId outside 0..10 falls through to sermonNotesLambda4. The composer and flags casts
   * are unchecked, so wrong argument types throw ClassCastException here.
   */
  override operator fun invoke(composer: Any?, flags: Any?): Any? = when (classId) {
    0 -> feedbackLambda1(text, number, composer as Composer, flags as Int)
    1 -> componentsLambda(text, number, composer as Composer, flags as Int)
    2 -> homeBooksLambda1(text, number, composer as Composer, flags as Int)
    3 -> homeBooksLambda2(text, number, composer as Composer, flags as Int)
    4 -> homeBooksLambda3(text, number, composer as Composer, flags as Int)
    5 -> homeBooksLambda4(text, number, composer as Composer, flags as Int)
    6 -> lessonStudyLambda1(text, number, composer as Composer, flags as Int)
    7 -> lessonStudyLambda2(text, number, composer as Composer, flags as Int)
    8 -> sermonNotesLambda1(text, number, composer as Composer, flags as Int)
    9 -> sermonNotesLambda2(text, number, composer as Composer, flags as Int)
    10 -> sermonNotesLambda3(text, number, composer as Composer, flags as Int)
    else -> sermonNotesLambda4(text, number, composer as Composer, flags as Int)
  }
}
