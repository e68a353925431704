package org.torravik.ui.chats

/** Default content type for items(): null for every item. */
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
