package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/** 按 [classId] 分派到对应的行内可组合项。 */
class ComponentsLambda3 private constructor(private val text: String, private val firstFlag: Boolean, private val firstObject: Any?, private val secondFlag: Boolean, private val callback: Function<*>, private val secondObject: Any?, private val firstInt: Int, private val secondInt: Int, private val classId: Int) : (Composer, Int) -> Any? {
    /**
     * Reorders arguments into the primary slots: scope to firstObject, value to secondObject,
     * onClick to callback. Pass id 1 (value an ImageVector) or 2 (value a composable); id 0 would
     * cast scope as a lambda.
     */
    constructor(scope: RowScope, value: Any?, label: String, enabled: Boolean, selected: Boolean, onClick: () -> Unit, firstInt: Int, secondInt: Int, classId: Int) : this(label, enabled, scope, selected, onClick, value, firstInt, secondInt, classId)
    /**
     * Fixes classId 0. callback is typed Function<*> so one slot holds both this (String) -> Unit
     * and the () -> Unit of ids 1 and 2.
     */
    constructor(label: String, expanded: Boolean, leading: (RowScope, Composer, Int) -> Unit, checked: Boolean, onChange: (String) -> Unit, trailing: (RowScope, Composer, Int) -> Unit, firstInt: Int, secondInt: Int) : this(label, expanded, leading, checked, onChange, trailing, firstInt, secondInt, 0)
    override fun invoke(composer: Composer, changed: Int): Any? = when (classId) {
        0 -> componentsSectionContent(text, firstFlag, firstObject as (RowScope, Composer, Int) -> Unit, secondFlag, callback as (String) -> Unit, secondObject as (RowScope, Composer, Int) -> Unit, firstInt, secondInt, composer, changed)
        1 -> playerScreenIconItem(firstObject as RowScope, secondObject as ImageVector, text, firstFlag, secondFlag, callback as () -> Unit, firstInt, secondInt, composer, changed)
        else -> playerScreenContentItem(firstObject as RowScope, secondObject as (Composer, Int) -> Unit, text, firstFlag, secondFlag, callback as () -> Unit, firstInt, secondInt, composer, changed)
    }
}
