/*
 * Maps a list index to a key through items and key.
 */
package org.torravik.ui.screens

class ItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
