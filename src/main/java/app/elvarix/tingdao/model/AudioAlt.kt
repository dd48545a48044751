package app.elvarix.tingdao.model

/** 候选音源 · label 为显示名，url 为地址，dur 为时长 */
data class AudioAlt(
    val label: String,
    val url: String,
    val dur: Double
)
