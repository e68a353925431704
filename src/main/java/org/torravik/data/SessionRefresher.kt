package org.torravik.data

import android.content.Context
import android.os.SystemClock
import com.torravik.sdk.IdentityConnection
import com.torravik.sdk.IdentityService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Trades the stored `(sessionId, refreshToken)` for a fresh access token when none
 * is cached or the cached one is within [REUSE_MARGIN_SECONDS] of expiry.
 *
 * Single-writer: a mutex serializes refresh so the rotating refresh token is read,
 * spent and re-saved atomically. Throws when no session is stored for the user or
 * when the refresh fails.
 */
object SessionRefresher {
    private const val REUSE_MARGIN_SECONDS = 120
    private val mutex = Mutex()
    @Volatile
    private var cached: Cached? = null

    private class Cached(
        val userId: String,
        val sessionId: String,
        val accessToken: String,
        val validUntil: Long,
    )

    /**
     * Return a non-expired access token for [userId], refreshing when needed. Throws
     * when there is no stored session, when the refresh is rejected or the server is
     * unreachable.
     */
    suspend fun accessToken(context: Context, userId: String, addr: String, skipTls: Boolean): String =
        mutex.withLock {
            val store = IdentitySessionStore(context)
            /**
             * The stored pair is loaded inside the lock, so a concurrent caller can't spend the
             * same refresh token twice.
             */
            val stored = store.load(userId) ?: throw IllegalStateException("no stored session for $userId")

            /**
             * The cache is reused only for the same user and the same stored session that has not
             * passed validUntil. Any change to the stored session forces a refresh.
             */
            cached?.let { c ->
                if (c.userId == userId && c.sessionId == stored.sessionId &&
                    SystemClock.elapsedRealtime() < c.validUntil) {
                    return@withLock c.accessToken
                }
            }

            // A fresh client per refresh, built only from the address and TLS flag.
            val identity = IdentityService(IdentityConnection(addr, skipTls))
            /**
             * The refresh token rotates, so the new one is saved straight away. The old one is
             * spent and can't be used again.
             */
            val tokens = identity.refresh(stored.sessionId, stored.refreshToken)
            store.save(userId, stored.sessionId, tokens.refreshToken)

            /**
             * The margin is subtracted from the lifetime before caching, so a token is never
             * handed out in its last two minutes.
             */
            val marginMs = (REUSE_MARGIN_SECONDS.toLong() * 1000).coerceAtLeast(0)
            /**
             * With expiresIn 3600, usableForMs is 3,600,000 - 120,000 = 3,480,000. Any expiresIn
             * of 120 or less gives 0, so the next call refreshes again.
             */
            val usableForMs = (tokens.expiresIn * 1000L - marginMs).coerceAtLeast(0)
            /**
             * validUntil uses elapsedRealtime, which is monotonic, so changing the wall clock
             * doesn't extend or cut the cache.
             */
            cached = Cached(userId, stored.sessionId, tokens.accessToken,
                SystemClock.elapsedRealtime() + usableForMs)
            tokens.accessToken
        }

    /** Drop the cache so the next [accessToken] refreshes, if it still holds this token. */
    fun invalidate(accessToken: String) {
        if (cached?.accessToken == accessToken) cached = null
    }

    /** Drop the cache. */
    fun forget() {
        cached = null
    }
}
