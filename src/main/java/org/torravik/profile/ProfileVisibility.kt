package org.torravik.profile

/**
 * Who may see one profile field.
 */
enum class ProfileVisibility(val wire: String, val title: String) {
    /**
     * The wire strings are matched exactly in from() and written by ProfileWire, so renaming one
     * changes what is sent and parsed.
     */
    EVERYONE("everyone", "Everyone"),
    CONTACTS("contacts", "My Contacts"),
    ONLY_ME("only_me", "Only Me");

    companion object {
        /**
         * The entry whose wire value is [wire]; when none matches, `public` maps to [EVERYONE] and
         * anything else to [fallback].
         */
        fun from(wire: String?, isPublic: Boolean, fallback: ProfileVisibility): ProfileVisibility =
            entries.firstOrNull { it.wire == wire } ?: (if (isPublic) EVERYONE else fallback)
    }
}
