package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer
import app.elvarix.tingdao.model.Book

/** 按 [classId] 分派到带浮点参数的可组合项。 */
class ComponentsLambda8(private val target: Any?, private val value: Float, private val firstInt: Int, private val secondInt: Int, private val classId: Int) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? = when (classId) {
        // value and both ints pass through unchanged. target must be a String for id 0, a Book for
        // id 1, and a SiblingApp otherwise.
        0 -> componentsTextContent(target as String, value, firstInt, secondInt, composer, changed)
        1 -> componentsBookContent(target as Book, value, firstInt, secondInt, composer, changed)
        else -> siblingAppContent(target as SiblingApp, value, firstInt, secondInt, composer, changed)
    }
}
