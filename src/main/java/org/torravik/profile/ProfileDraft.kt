/*
 * Immutable editor state for a profile: name and work fields each paired with a visibility, a
 * phone list, notes, photo bytes or a color/emoji fallback, and an e-mail. displayName joins the
 * given and family names, and cleaned returns a copy whose text fields have been passed through
 * ProfileInput limits. equals and hashCode are overridden so photo bytes compare by content rather
 * than by array identity.
 */
package org.torravik.profile

/** Черновик профиля в редакторе: поле + видимость, фото и фолбэк-аватар. */
data class ProfileDraft(
    val givenName: ProfileField = ProfileField(visibility = ProfileVisibility.EVERYONE),
    val familyName: ProfileField = ProfileField(visibility = ProfileVisibility.EVERYONE),
    val middleName: ProfileField = ProfileField(visibility = ProfileVisibility.EVERYONE),
    val organization: ProfileField = ProfileField(visibility = ProfileVisibility.EVERYONE),
    val jobTitle: ProfileField = ProfileField(visibility = ProfileVisibility.EVERYONE),
    val phones: List<ProfileField> = emptyList(),
    val notes: ProfileField = ProfileField(visibility = ProfileVisibility.ONLY_ME),
    /** Байты фото либо null. */
    val avatar: ByteArray? = null,
    /** Цвет фолбэк-аватара и эмодзи — когда фото нет. */
    val avatarColor: String? = null,
    val avatarEmoji: String? = null,
    val avatarVisibility: ProfileVisibility = ProfileVisibility.EVERYONE,
    /** Адрес e-mail либо null. */
    val email: String? = null,
) {
    /**
     * Empty parts are skipped so no stray space appears; an empty given name with family name "X"
     * yields "X", and null results when both are empty.
     */
    val displayName: String?
        get() = listOf(givenName.value, familyName.value)
            .filter { it.isNotEmpty() }.joinToString(" ")
            .ifEmpty { null }

    /**
     * Only notes is cleaned as multiline; phones are cut to PHONES_MAX before each is cleaned, and
     * avatar, color, emoji, visibility and email pass through unchanged.
     */
    fun cleaned(): ProfileDraft = copy(
        givenName = givenName.copy(value = ProfileInput.clean(givenName.value, ProfileInput.NAME_MAX)),
        familyName = familyName.copy(value = ProfileInput.clean(familyName.value, ProfileInput.NAME_MAX)),
        middleName = middleName.copy(value = ProfileInput.clean(middleName.value, ProfileInput.NAME_MAX)),
        organization = organization.copy(value = ProfileInput.clean(organization.value, ProfileInput.WORK_MAX)),
        jobTitle = jobTitle.copy(value = ProfileInput.clean(jobTitle.value, ProfileInput.WORK_MAX)),
        notes = notes.copy(value = ProfileInput.clean(notes.value, ProfileInput.NOTES_MAX, multiline = true)),
        phones = phones.take(ProfileInput.PHONES_MAX)
            .map { it.copy(value = ProfileInput.cleanPhone(it.value)) },
    )

    companion object {
        /** Палитра фолбэк-аватара. */
        val PALETTE = listOf(
            "#FF3B30", "#FF9500", "#FFCC00", "#34C759",
            "#5AC8FA", "#007AFF", "#5856D6", "#AF52DE",
        )
    }

    /**
     * avatar uses contentEquals, so two null photos are equal and arrays with the same bytes are
     * equal; every other property uses value equality.
     */
    override fun equals(other: Any?): Boolean = other is ProfileDraft &&
        givenName == other.givenName && familyName == other.familyName &&
        middleName == other.middleName && organization == other.organization &&
        jobTitle == other.jobTitle && phones == other.phones && notes == other.notes &&
        avatar.contentEquals(other.avatar) && avatarColor == other.avatarColor &&
        avatarEmoji == other.avatarEmoji && avatarVisibility == other.avatarVisibility &&
        email == other.email

    /**
     * Hashes the same properties equals compares, with the photo hashed by content, so equal
     * drafts get equal hashes.
     */
    override fun hashCode(): Int = (listOf(
        givenName, familyName, middleName, organization, jobTitle, phones, notes,
        avatarColor, avatarEmoji, avatarVisibility, email,
    ).hashCode() * 31) + (avatar?.contentHashCode() ?: 0)
}
