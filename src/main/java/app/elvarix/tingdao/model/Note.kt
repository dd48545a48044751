/*
 * Holds a text note tied to a time in a lesson, with a random UUID id by default.
 */
package app.elvarix.tingdao.model

import java.util.UUID

data class Note(val id: String = UUID.randomUUID().toString(), val lessonId: String, val time: Double, val text: String, val created: Long)
