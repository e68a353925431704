package com.torravik.sdk

import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraRotationTest {

    @Test
    fun encodedFrameTurnsBackTheDisplayRotation() {
        assertEquals(0, CameraRotation.encodedDegrees(Surface.ROTATION_0))
        assertEquals(270, CameraRotation.encodedDegrees(Surface.ROTATION_90))
        assertEquals(180, CameraRotation.encodedDegrees(Surface.ROTATION_180))
        assertEquals(90, CameraRotation.encodedDegrees(Surface.ROTATION_270))
        assertTrue(CameraRotation.encodedFrameIsPortrait(CameraRotation.encodedDegrees(Surface.ROTATION_180)))
        assertFalse(CameraRotation.encodedFrameIsPortrait(CameraRotation.encodedDegrees(Surface.ROTATION_90)))
    }

    @Test
    fun rawDegreesDifferForBackAndFrontCameras() {
        assertEquals(90, CameraRotation.rawDegrees(90, Surface.ROTATION_0, front = false))
        assertEquals(0, CameraRotation.rawDegrees(90, Surface.ROTATION_90, front = false))
        assertEquals(90, CameraRotation.rawDegrees(270, Surface.ROTATION_0, front = true))
        assertEquals(180, CameraRotation.rawDegrees(270, Surface.ROTATION_270, front = true))
    }
}
