package com.torravik.sdk

/**
 * Detects audio whose media timestamp has fallen behind wall-clock time.
 *
 * The gap is the wall-clock time elapsed since the anchor minus the frame's ptsMs.
 * The first [check] calibrates an initial offset: a gap no larger than the
 * absorbable limit is taken as the baseline, otherwise the baseline is zero.
 * Later checks report the frame as stale once the drift from that baseline
 * exceeds [maxStaleMs].
 */
@Suppress("unused")
class MediaStalenessGuard(
    val maxStaleMs: Double,
    private val maxAbsorbableOffsetMsProvider: () -> Double = { 3_000.0 },
    private val anchorWallClockMs: Long = System.currentTimeMillis(),
) {
    // Set once by the first check and never reset; null until then.
    var initialOffsetMs: Double? = null
        private set

    // Wraps a fixed limit in a provider, so it is still read only once.
    constructor(
        maxStaleMs: Double,
        maxAbsorbableOffsetMs: Double,
        anchorWallClockMs: Long = System.currentTimeMillis(),
    ) : this(maxStaleMs, { maxAbsorbableOffsetMs }, anchorWallClockMs)

    data class Result(
        val isStale: Boolean,
        /** Wall-clock time since the anchor minus ptsMs, in ms. */
        val gapMs: Double,
        /** `gapMs` minus the offset calibrated on the first check. */
        val driftMs: Double,
    )

    fun check(
        ptsMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Result {
        val gapMs = gapMs(ptsMs, nowMs)
        // The provider is read only here, on first calibration. Example: a first gap of 300 ms
        // with a limit of 3000 gives a baseline of 300. A first gap of 5000 gives a baseline of 0.
        // A negative gap is always absorbed.
        val initialOffsetMs = this.initialOffsetMs ?: run {
            val absorbable = maxAbsorbableOffsetMsProvider()
            val offset = if (gapMs <= absorbable) gapMs else 0.0
            this.initialOffsetMs = offset
            offset
        }
        // Example: baseline 300 and a later gap of 1100 give drift 800. That is stale when
        // maxStaleMs is below 800.
        val driftMs = gapMs - initialOffsetMs
        return Result(driftMs > maxStaleMs, gapMs, driftMs)
    }

    // Calibrates on the first call just like check.
    fun isStale(
        ptsMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean = check(ptsMs, nowMs).isStale

    /** Raw wall-clock-minus-ptsMs gap (no calibration),
     *  exposed for callers that only want the reading, not verdict+shared-state. */
    fun gapMs(
        ptsMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Double = (nowMs - anchorWallClockMs).toDouble() - ptsMs.toDouble()
}
