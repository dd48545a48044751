package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** 按 [classId] 分派到对应的可组合内容。 */
class ComponentsLambda12 private constructor(private val target: Any?, private val firstInt: Int, private val secondInt: Int, private val classId: Int) : (Composer, Int) -> Any? {
    /**
     * The primary constructor is private, so only these two shapes exist; this one fixes classId
     * 0.
     */
    constructor(modifier: Modifier, firstInt: Int, secondInt: Int) : this(modifier, firstInt, secondInt, 0)
    /**
     * Fixes classId 1. onClick goes to target and index goes to firstInt, which the else branch
     * reads back.
     */
    constructor(index: Int, secondInt: Int, onClick: () -> Unit) : this(onClick, index, secondInt, 1)
    override fun invoke(composer: Composer, changed: Int): Any? = when (classId) {
        0 -> componentsModifierContent(target as Modifier, firstInt, secondInt, composer, changed)
        else -> lessonStudyIndexedContent(firstInt, target as () -> Unit, secondInt, composer, changed)
    }
}
