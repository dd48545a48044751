package app.elvarix.tingdao.ui

/** itemsIndexed key lookup: applies [key] to the index and the item at it. */
class ItemsIndexedKeyLambda(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  /**
   * items[i] is read before key runs, so an out-of-range i throws first.
   */
  override fun invoke(i: Int): Any? = key(i, items[i])
}
