package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.LessonProgress
import app.elvarix.tingdao.model.Mark

/** Dispatches, by [classId], to one of several composable lambdas that capture three values and an Int. */
@Suppress("ClassName", "FunctionName", "LocalVariableName", "UNCHECKED_CAST", "UnusedParameter", "UNUSED_ANONYMOUS_PARAMETER")
internal class FeedbackLambda4(private val number: Int, private val classId: Int, private val first: Any?, private val second: Any?, private val third: Any?, ): (Any?, Any?) -> Any? {

  /**
   * The text goes into first and the mark into second, which matches how branch 2 reads them back.
   * Swapping the order breaks that cast.
   */
  constructor(mark: Mark, text: String, action: () -> Unit, number: Int) : this(number, 2, text, mark, action)

  /**
   * classId 3 reaches the else branch, which reads second as the content lambda and third as the
   * action.
   */
  constructor(text: String, action: () -> Unit, content: (Composer, Int) -> Unit, number: Int) : this(number, 3, text, content, action)

  /**
   * Each branch casts first, second and third to the types its constructor stored. Ids 0 and 1
   * have only the primary constructor, so callers must keep that order themselves.
   */
  override operator fun invoke(composer: Any?, flags: Any?): Any? = when (classId) {
    0 -> feedbackLambda2(first as String, second as String, third as () -> Unit, number, composer as Composer, flags as Int)
    1 -> homeBooksLambda5(first as Book, second as Lesson, third as LessonProgress, number, composer as Composer, flags as Int)
    2 -> lessonStudyLambda3(second as Mark, first as String, third as () -> Unit, number, composer as Composer, flags as Int)
    else -> lessonStudyLambda4(first as String, third as () -> Unit, second as (Composer, Int) -> Unit, number, composer as Composer, flags as Int)
  }
}
