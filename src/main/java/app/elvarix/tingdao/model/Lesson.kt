/*
 * Holds one lesson's metadata and derives display names, PDF kind and a share link from an
 * identity string.
 */
package app.elvarix.tingdao.model

data class Lesson(
    val lesson: String,
    val date: String?,
    val teacher: String?,
    val audioUrl: String?,
    val fileUrl: String?,        // PDF
    val videoUrl: String?,       // 视频
    val displayLabel: String?,
    val originalAudioUrl: String? = null,
    val speaker: String? = null,
    val refs: List<ScriptureRef> = emptyList(),
    val startSec: Double = 0.0,
    val speakerLabel: String? = null,
    val audioLabel: String = "中文",
    val audioDur: Double = 0.0,
    val audioAlts: List<AudioAlt> = emptyList(),
    val cover: String? = null,
    val noteId: String? = null,
) {
    /**
     * Computed once at construction from the audioStem result, lesson, date and teacher; a null
     * date or teacher adds nothing, and shareUrl hashes this value.
     */
    val id: String = "${audioStem(audioUrl)}$lesson${date ?: ""}${teacher ?: ""}"

    val teacherName: String get() {
        // Removes every space and maps 牧師 to 牧师, so "王 牧師" becomes "王牧师"; a null or all-space
        // teacher yields 未署名.
        val t = (teacher ?: "").replace(" ", "").replace("牧師", "牧师")
        return if (t.isEmpty()) "未署名" else t
    }

    /**
     * Only a label that is exactly 第<digits>课 is spaced, e.g. 第12课 becomes 第 12 课; other labels
     * pass through unchanged.
     */
    val title: String get() = label.replace(Regex("^第(\\d+)课$"), "第 $1 课")

    val day: String? get() = date?.takeIf { it.isNotEmpty() }
    val hasPDF: Boolean get() = !fileUrl.isNullOrEmpty()
    val hasVideo: Boolean get() = !videoUrl.isNullOrEmpty()
    val label: String get() = displayLabel ?: lesson
    val isBulletin: Boolean get() = (fileUrl ?: "").contains("bulletin", ignoreCase = true)
    val pdfLabel: String get() = if (isBulletin) "聚会程序单" else "讲章"

    /** 分享链接：优先短码，否则为 data 端点加 ?l= 哈希。 */
    val shareUrl: String get() {
        val h = hashKey(id)
        return ShortIds.lesson(h) ?: (Endpoints.data + "?l=" + h)
    }

    /** 讲员显示名；无 speakerLabel 时按 speaker 代号映射。 */
    val speakerName: String get() = canonicalSpeaker(
        speakerLabel ?: when (speaker) {
            "macarthur" -> "麦克阿瑟"
            "gty-en" -> "麦克阿瑟英文"
            "kou" -> "寇绍涵"
            "hope" -> "罗比"
            else -> "高路"
        }
    )
}
