package org.torravik.identity

import android.content.Context

/**
 * A confirmation token taken from a link and kept in shared preferences until its flow finishes,
 * so it survives a process restart. Each kind of link has its own key.
 */
open class PendingTokenStore(context: Context, private val key: String) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(token: String) {
        prefs.edit().putString(key, token).apply()
    }

    fun load(): String? = prefs.getString(key, null)

    fun clear() {
        prefs.edit().remove(key).apply()
    }

    private companion object {
        const val PREFS_NAME = "torravik_pending_tokens"
    }
}

class PendingRegistrationTokenStore(context: Context) : PendingTokenStore(context, "registration")

class PendingEmailChangeTokenStore(context: Context) : PendingTokenStore(context, "email_change")

class PendingRecoveryRedeemTokenStore(context: Context) : PendingTokenStore(context, "recovery_redeem")
