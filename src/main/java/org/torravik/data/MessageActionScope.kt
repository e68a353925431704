/*
 * String codes naming how far a message or chat action reaches; deletesChat is true only for the
 * two delete-chat codes.
 */
package org.torravik.data

object MessageActionScope {
    const val FOR_ME = "for_me"
    const val FOR_BOTH = "for_both"
    const val DELETE_CHAT_FOR_ME = "delete_for_me"
    const val DELETE_CHAT_FOR_BOTH = "delete_for_both"
    const val FOR_EVERYONE = "for_everyone"

    fun deletesChat(scope: String): Boolean =
        scope == DELETE_CHAT_FOR_ME || scope == DELETE_CHAT_FOR_BOTH
}
