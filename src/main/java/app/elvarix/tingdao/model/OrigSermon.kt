/*
 * Holds a sermon's title, speaker, date and url as plain strings.
 */
package app.elvarix.tingdao.model

data class OrigSermon(val title: String, val speaker: String, val date: String, val url: String)
