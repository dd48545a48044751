package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composer

/** 按 [classId] 分派到带内容插槽的可组合项。 */
class ComponentsLambda14(private val value: Any?, private val content: (Composer, Int) -> Unit, private val flags: Int, private val classId: Int) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? = when (classId) {
        // Id 0 expects a (String) -> Unit in value, and any other id treats value as the title
        // String.
        0 -> componentsCallbackContent(value as (String) -> Unit, content, flags, composer, changed)
        else -> componentsTitledContent(value as String, content, flags, composer, changed)
    }
}
