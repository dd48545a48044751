package app.elvarix.tingdao.ui

/** itemsIndexed default content type: always null. */
class ItemsIndexedContentTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
  /**
   * The read still throws for an out-of-range i.
   */
  override fun invoke(i: Int): Any? { items[i]; return null }
}
