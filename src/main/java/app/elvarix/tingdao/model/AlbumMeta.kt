package app.elvarix.tingdao.model

/** albums.json 中的一条专辑记录 · 以 name 为键 */
data class AlbumMeta(
    val name: String,
    val cover: String?,
    val desc: String?,
    val rank: Int,         // 在 albums 数组中的下标
    val added: String? = null
)
