/*
 * Key function that ignores its item and always returns null.
 */
package org.torravik.ui.screens

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
