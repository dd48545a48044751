/*
 * Holds a scripture reference: book, start and end numbers, optional verse text.
 */
package app.elvarix.tingdao.model

data class ScriptureRef(val book: String, val start: Int, val end: Int, val verse: String = "")
