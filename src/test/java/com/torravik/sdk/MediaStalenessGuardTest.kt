package com.torravik.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaStalenessGuardTest {

    @Test
    fun frameDriftingPastTheLimitFromTheFirstGapIsStale() {
        val guard = MediaStalenessGuard(700.0, 3_000.0, anchorWallClockMs = 0L)
        assertFalse(guard.check(ptsMs = 0, nowMs = 300).isStale)
        assertFalse(guard.check(ptsMs = 1_000, nowMs = 2_000).isStale)
        assertTrue(guard.check(ptsMs = 1_000, nowMs = 2_001).isStale)
    }

    @Test
    fun firstGapBeyondTheAbsorbableLimitIsNotTakenAsBaseline() {
        val guard = MediaStalenessGuard(700.0, 3_000.0, anchorWallClockMs = 0L)
        assertTrue(guard.check(ptsMs = 0, nowMs = 5_000).isStale)
        assertEquals(0.0, guard.initialOffsetMs!!, 0.0)
    }

    @Test
    fun absorbableLimitIsReadOnlyAtTheFirstCheck() {
        var limit = 100.0
        var reads = 0
        val guard = MediaStalenessGuard(700.0, { reads++; limit }, 0L)
        guard.check(ptsMs = 0, nowMs = 50)
        limit = 0.0
        guard.check(ptsMs = 0, nowMs = 60)
        assertEquals(1, reads)
        assertEquals(50.0, guard.initialOffsetMs!!, 0.0)
    }
}
