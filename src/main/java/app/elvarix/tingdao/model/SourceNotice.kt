package app.elvarix.tingdao.model

/**
 * Only intro and orig may be null.
 */
data class SourceNotice(val text: String, val org: String, val site: String, val copyright: String, val intro: String?, val orig: OrigSermon?)
