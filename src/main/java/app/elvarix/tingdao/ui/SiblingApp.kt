package app.elvarix.tingdao.ui

/** One sibling app (an entry in apps.json). */
data class SiblingApp(
    val id: String,
    val icon: String?,
    val name: Map<String, String>,
    val tagline: Map<String, String>,
    val googlePlay: String?,
    val android: String?,
    val web: String?,
) {
    /** The link to open on Android: Google Play, else the web link, else the android link. */
    val androidTarget: String? get() = googlePlay ?: web ?: android
}
