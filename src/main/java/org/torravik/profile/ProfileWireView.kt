package org.torravik.profile

import org.json.JSONArray
import org.json.JSONObject

/**
 * A profile as the relay publishes it: the `data` that [ProfileWire.data] sends, plus the owner's
 * [username], the profile revision [rev], the avatar's [avatarKind] ("color", "emoji", "photo" or
 * "gif"; null when none) and image revision [avatarRev], and the account [email] (own view only).
 *
 * Wire shape: `{username, rev, fields:{key:{value,public,visibility}}, phones:[…],
 * avatar:{kind,color,emoji,public,visibility}, avatar_rev, email}`.
 */
data class ProfileWireView(
    val username: String,
    val rev: Long,
    val fields: Map<String, ProfileField> = emptyMap(),
    val phones: List<ProfileField> = emptyList(),
    val avatarKind: String? = null,
    val avatarColor: String? = null,
    val avatarEmoji: String? = null,
    val avatarVisibility: ProfileVisibility = ProfileVisibility.EVERYONE,
    val avatarRev: Long = 0,
    val email: String? = null,
) {
    /** The same shape [parse] reads, for the on-disk cache. */
    fun toJson(): JSONObject {
        val avatar = JSONObject()
            .put("public", avatarVisibility == ProfileVisibility.EVERYONE)
            .put("visibility", avatarVisibility.wire)
        avatarKind?.let { avatar.put("kind", it) }
        avatarColor?.let { avatar.put("color", it) }
        avatarEmoji?.let { avatar.put("emoji", it) }
        return JSONObject()
            .put("username", username)
            .put("rev", rev)
            .put("fields", JSONObject().apply { fields.forEach { (k, f) -> put(k, ProfileWire.field(f)) } })
            .put("phones", JSONArray().apply { phones.forEach { put(ProfileWire.field(it)) } })
            .put("avatar", avatar)
            .put("avatar_rev", avatarRev)
            .apply { email?.let { put("email", it) } }
    }

    companion object {
        /** Throws when [o] has no username; absent parts read as empty or unset. */
        fun parse(o: JSONObject): ProfileWireView {
            val fields = o.optJSONObject("fields")
            val phones = o.optJSONArray("phones")
            val avatar = o.optJSONObject("avatar") ?: JSONObject()
            fun JSONObject.text(key: String) = optString(key).takeIf { it.isNotEmpty() }
            return ProfileWireView(
                username = o.getString("username"),
                rev = o.optLong("rev"),
                fields = fields?.keys()?.asSequence()
                    ?.mapNotNull { k -> fields.optJSONObject(k)?.let { k to ProfileWire.parseField(it) } }
                    ?.toMap().orEmpty(),
                phones = phones?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ProfileWire::parseField) }
                }.orEmpty(),
                avatarKind = avatar.text("kind"),
                avatarColor = avatar.text("color"),
                avatarEmoji = avatar.text("emoji"),
                avatarVisibility = ProfileVisibility.from(
                    avatar.optString("visibility"), avatar.optBoolean("public", true), ProfileVisibility.CONTACTS,
                ),
                avatarRev = o.optLong("avatar_rev"),
                email = o.text("email"),
            )
        }
    }
}
