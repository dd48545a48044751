package app.elvarix.tingdao.model

/** 每日经文 */
data class DailyVerse(val key: String, val ref: String, val text: String)
