package com.torravik.sdk

import android.content.Context
import android.media.AudioDeviceInfo
import android.os.PowerManager

/**
 * Proximity-sensor wake lock for an active call.
 *
 * [PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK] turns the screen off while the proximity
 * sensor is covered. The lock is null when the device does not support that wake-lock level.
 * The gating policy is exposed as the pure [shouldHold].
 */
@Suppress("unused")
class ProximityScreenLock(context: Context) {
    /**
     * Null when there is no PowerManager or the level is unsupported. Not reference-counted, so
     * one release undoes any number of acquires.
     */
    private val lock: PowerManager.WakeLock? =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
            ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "torravik:call-proximity")
            ?.apply { setReferenceCounted(false) }

    /**
     * Acquires or releases the lock. [enabled] must already be the full gated verdict
     * ([shouldHold]) — this only enforces idempotency at the OS level.
     */
    fun hold(enabled: Boolean) {
        // Without a lock, hold does nothing for either value.
        val l = lock ?: return
        // The isHeld checks make repeated calls with the same value do nothing.
        if (enabled && !l.isHeld) {
            l.acquire(MAX_HOLD_MS) // bounded to 12h as a safety net; released explicitly
        } else if (!enabled && l.isHeld) {
            // This flag keeps the screen off until the proximity sensor is uncovered, even after
            // release.
            l.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        }
    }

    companion object {
        // Max lifetime of the wake lock, in ms (12 hours). A safety bound against a leaked lock.
        private const val MAX_HOLD_MS = 12L * 60L * 60L * 1000L

        /**
         * Pure gate: hold the lock only during an active call whose output is the earpiece.
         *
         * @param callActive true while a call is active
         * @param outputType the last-known output type, or null if unknown
         */
        fun shouldHold(callActive: Boolean, outputType: Int?): Boolean =
            callActive && outputType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    }
}
