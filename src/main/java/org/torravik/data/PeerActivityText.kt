package org.torravik.data

import java.util.Calendar

/**
 * The peer "activity" line under a chat title.
 *
 * `last seen` is rendered as a coarse recency group, never an exact time.
 * The current time is a parameter, so callers may pass a fixed clock.
 */
object PeerActivityText {
    /**
     * Resolve the activity line: a typing marker wins over online/last-seen,
     * and a coarse "last seen a long time ago" is the fallback when there is
     * no signal.
     */
    fun line(typing: Boolean, online: Boolean, lastSeenMs: Long?, nowMs: Long = System.currentTimeMillis()): String =
        when {
            typing -> "typing…"
            online -> "online"
            // A zero or negative lastSeenMs counts as no signal.
            lastSeenMs != null && lastSeenMs > 0 -> {
                val delta = nowMs - lastSeenMs
                when {
                    // Any delta under one hour gives "recently", including a negative delta from a
                    // future timestamp.
                    delta < 60 * 60 * 1000L -> "last seen recently"
                    // Same calendar day is checked before the week range, so an entry from 3 hours
                    // ago reads "today".
                    sameDay(lastSeenMs, nowMs) -> "last seen today"
                    delta < 7 * 24 * 60 * 60 * 1000L -> "last seen this week"
                    else -> "last seen a long time ago"
                }
            }
            else -> "last seen a long time ago"
        }

    /**
     * Both dates are read in the default time zone, so the day boundary follows the device
     * setting.
     */
    private fun sameDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
            ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }
}
