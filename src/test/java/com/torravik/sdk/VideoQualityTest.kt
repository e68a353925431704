package com.torravik.sdk

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoQualityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun steppedDownQualityIsRememberedForTheNextCapture() {
        assertNull(VideoQualityMemory.load(context))
        VideoCaptureEngine(context).degradeQuality()
        assertEquals(VideoConfig(480, 360, 15, 2.0, 200_000), VideoQualityMemory.load(context))
    }

    @Test
    fun belowTheLowestRungOnlyTheBitrateHalvesDownToTheFloor() {
        val lowest = VideoConfig.QUALITY_LADDER.last()
        val halved = lowest.steppedDown()
        assertEquals(lowest.copy(initialBitrateBps = 50_000), halved)
        assertNull(halved!!.steppedDown())
    }

    @Test
    fun storedRecordWithANonPositiveFieldIsIgnored() {
        VideoQualityMemory.save(context, VideoConfig(640, 480, 0, 2.0, 300_000))
        assertNull(VideoQualityMemory.load(context))
    }
}
