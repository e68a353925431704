package org.torravik.ui.chats

/** Content type lambda that returns the content type of the item at the given index */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        // Any Number works as the index, and an index out of range throws.
        return items[(index as Number).toInt()].let(contentType)
    }
}
