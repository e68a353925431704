package org.torravik.profile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Translation between the app's profile model and its wire JSON.
 */
object ProfileWire {
    /**
     * These keys also name the error reasons that message() maps to labels.
     */
    const val GIVEN_NAME = "given_name"
    const val FAMILY_NAME = "family_name"
    const val MIDDLE_NAME = "middle_name"
    const val ORGANIZATION = "organization"
    const val JOB_TITLE = "job_title"
    const val NOTES = "notes"

    /** Wire encoding of one field. The granular [ProfileField.visibility] travels as well as the
     *  boolean `public` (true only for [ProfileVisibility.EVERYONE]). */
    fun field(f: ProfileField): JSONObject = JSONObject()
        .put("value", f.value)
        .put("public", f.visibility == ProfileVisibility.EVERYONE)
        .put("visibility", f.visibility.wire)

    /** Parse one wire field, falling back to the boolean `public` when the visibility is unknown. */
    fun parseField(o: JSONObject): ProfileField = ProfileField(
        o.optString("value"),
        ProfileVisibility.from(o.optString("visibility"), o.optBoolean("public"), ProfileVisibility.ONLY_ME),
    )

    /**
     * The wire `data` of [d]: only populated fields, each wrapped in the `{value, public, visibility}`
     * envelope, the phones, and the avatar as its own block.
     */
    fun data(d: ProfileDraft): String {
        val fields = JSONObject()
        // Blank or whitespace-only values are left out entirely, visibility included.
        listOf(
            GIVEN_NAME to d.givenName,
            FAMILY_NAME to d.familyName,
            MIDDLE_NAME to d.middleName,
            ORGANIZATION to d.organization,
            JOB_TITLE to d.jobTitle,
            NOTES to d.notes,
        ).filter { (_, f) -> f.value.isNotBlank() }
            .forEach { (key, f) -> fields.put(key, field(f)) }
        // Phones with fewer than 3 digits are left out.
        val phones = JSONArray()
        // Only digits are counted, so "(1) 23" (3 digits) is kept and "+1 2" (2 digits) is
        // dropped.
        d.phones.filter { f -> f.value.count { it.isDigit() } >= ProfileInput.PHONE_MIN_DIGITS }
            .forEach { f -> phones.put(field(f)) }
        // The avatar is either contacts-only or visible to everyone.
        val avatarVis = if (d.avatarVisibility == ProfileVisibility.EVERYONE) {
            ProfileVisibility.EVERYONE
        } else {
            // ONLY_ME also lands here, so the avatar then stays restricted to contacts.
            ProfileVisibility.CONTACTS
        }
        val avatar = JSONObject().put("public", avatarVis == ProfileVisibility.EVERYONE)
            .put("visibility", avatarVis.wire)
        // When image bytes are set, or there is no color, the block carries only public and
        // visibility, with no kind, color or emoji.
        if (d.avatar == null && d.avatarColor != null) {
            // A color-only avatar is "color", an emoji over a color is "emoji".
            avatar.put("kind", if (d.avatarEmoji == null) "color" else "emoji")
                .put("color", d.avatarColor)
            // An emoji is only written alongside a color; an emoji with no color is dropped.
            d.avatarEmoji?.let { avatar.put("emoji", it) }
        }
        val root = JSONObject()
        // fields and phones are absent when empty; avatar is always present.
        if (fields.length() > 0) root.put("fields", fields)
        if (phones.length() > 0) root.put("phones", phones)
        root.put("avatar", avatar)
        return root.toString()
    }

    /**
     * Rebuild the editable [ProfileDraft] from the relay's published view. A field the view omits
     * becomes an empty field, visible to everyone except the notes, which become
     * [ProfileVisibility.ONLY_ME]. [image] is used as the avatar when it is a photo or gif.
     */
    fun draft(v: ProfileWireView, image: ByteArray?): ProfileDraft {
        fun f(key: String, public: Boolean) =
            v.fields[key] ?: ProfileField(visibility = if (public) ProfileVisibility.EVERYONE else ProfileVisibility.ONLY_ME)
        val base = ProfileDraft(
            givenName = f(GIVEN_NAME, true),
            familyName = f(FAMILY_NAME, true),
            middleName = f(MIDDLE_NAME, true),
            organization = f(ORGANIZATION, true),
            jobTitle = f(JOB_TITLE, true),
            notes = f(NOTES, false),
            phones = v.phones,
            avatarVisibility = v.avatarVisibility,
            email = v.email,
        )
        // An unknown or missing kind leaves every avatar property unset, and photo or gif with a
        // null image does too.
        return when (v.avatarKind) {
            "color" -> base.copy(avatarColor = v.avatarColor)
            // Keep the color underneath the emoji.
            "emoji" -> base.copy(avatarColor = v.avatarColor, avatarEmoji = v.avatarEmoji)
            "photo", "gif" -> base.copy(avatar = image)
            else -> base
        }
    }

    /** Map a relay wire error to readable prose. */
    fun message(error: String): String = when {
        error == "rate_limited" -> "Too many changes. Try again in a minute."
        error.startsWith("invalid: ") -> {
            // limit = 2 keeps any later colons in the cause: "invalid: phones.0:bad: x" gives
            // "Phone: bad: x." and "invalid: notes" gives "Notes: not accepted."
            val parts = error.removePrefix("invalid: ").split(":", limit = 2)
            val reason = parts.first()
            val cause = parts.getOrNull(1)
            val name = mapOf(
                GIVEN_NAME to "Given Name", FAMILY_NAME to "Family Name", MIDDLE_NAME to "Middle Name",
                ORGANIZATION to "Organization", JOB_TITLE to "Job Title", NOTES to "Notes",
            )[reason] ?: when {
                reason.startsWith("phones") -> "Phone"
                reason.startsWith("avatar") -> "Photo"
                else -> reason
            }
            "$name: ${cause?.trim() ?: "not accepted"}."
        }
        else -> "The profile could not be saved ($error)."
    }
}
