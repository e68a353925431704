/*
 * Keeps one token string under a fixed key in a private preferences file; set and clear use apply,
 * which updates the in-memory copy at once and writes to disk in the background.
 */
package org.torravik.push

import android.content.Context

/** Persists the FCM token in shared preferences. */
object PushTokenStore {
    private const val PREFS_NAME = "torravik_push"
    private const val KEY_TOKEN = "fcm_token"

    /**
     * Returns null before any set or after clear.
     */
    fun get(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun set(ctx: Context, token: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_TOKEN).apply()
    }
}
