package app.elvarix.tingdao.model

/** 学习进度/收藏/笔记类的快照 */
private data class Snapshot(
    val progress: Map<String, LessonProgress> = emptyMap(),
    val favorites: List<Favorite> = emptyList(),
    val notes: List<Note> = emptyList(),
    val autoNext: Boolean = false,
    val bigType: Boolean = false,
    // 墓碑（移除 id -> 时刻）
    val favRemoved: Map<String, Long> = emptyMap(),
    val noteDeleted: Map<String, Long> = emptyMap(),
    // 划线/高亮；markRemoved 是删除墓碑
    val marks: List<Mark> = emptyList(),
    val markRemoved: Map<String, Long> = emptyMap(),
)
