package app.elvarix.tingdao.model

/** One row in a list of courses. [BookEntry] wraps a [Book]; [Placeholder] holds only a name. */
sealed class Entry(val key: String) {
    class BookEntry(val book: Book) : Entry(book.slug)
    /**
     * Two placeholders with the same name share a key.
     */
    class Placeholder(val name: String) : Entry("todo|$name")
}
