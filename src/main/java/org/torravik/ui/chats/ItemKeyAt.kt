package org.torravik.ui.chats

/** Key lambda that returns the key of the item at the given index */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any {
        // Any Number works as the index, and an index out of range throws.
        return items[(index as Number).toInt()].let(key)
    }
}
