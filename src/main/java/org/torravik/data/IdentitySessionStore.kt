/*
 * Keeps one session id and refresh token per account in an encrypted SharedPreferences file, keyed
 * by the user id plus ".session" or ".refresh"; save, load and delete all ignore blank user ids.
 */
package org.torravik.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class IdentitySessionStore(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "torravik_human_sessions",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    data class Session(val sessionId: String, val refreshToken: String)

    fun save(userId: String, sessionId: String, refreshToken: String) {
        // All three values must be non-blank or nothing is written, so this method never stores a
        // partial session.
        if (userId.isBlank() || sessionId.isBlank() || refreshToken.isBlank()) return
        prefs.edit()
            .putString("$userId.session", sessionId)
            .putString("$userId.refresh", refreshToken)
            .apply()
    }

    fun load(userId: String): Session? {
        if (userId.isBlank()) return null
        // Both keys must be present; if either is missing, load returns null instead of a
        // half-filled Session.
        val sid = prefs.getString("$userId.session", null) ?: return null
        val rt = prefs.getString("$userId.refresh", null) ?: return null
        return Session(sid, rt)
    }

    fun delete(userId: String) {
        if (userId.isBlank()) return
        prefs.edit()
            .remove("$userId.session")
            .remove("$userId.refresh")
            .apply()
    }
}
