/*
 * Runs under Robolectric with shadowed MediaPlayer, Vibrator and permissions. One test walks
 * NotificationSoundPlayer through a settings-gated message sound, a looping ringtone started twice
 * and the ringback, checking each player's raw resource and state; the other checks which
 * permissions AppPermissions lists as missing and when calls count as ready.
 */
package org.torravik.util

import android.Manifest
import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import org.torravik.R
import org.torravik.data.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class SoundsAndPermissionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun soundsFollowTheSettingsAndPresetsPlayTheirRawFiles() {
        val players = mutableListOf<MediaPlayer>()
        // Every data source reports 300 ms of media and no preparation delay, so players can start
        // without real files.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(300, 0) }
        // Records players in creation order: index 0 is the message sound, 1 the ringtone and 2
        // the ringback.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        fun raw(id: Int) = DataSource.toDataSource(app, Uri.parse("android.resource://org.torravik/$id"))
        val settings = SettingsRepository(app)

        NotificationSoundPlayer.play(app, NotificationSoundEvent.MESSAGE)
        assertEquals(raw(R.raw.message_received), shadowOf(players.single()).dataSource)
        assertEquals(State.STARTED, shadowOf(players.single()).state)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        settings.setSoundEnabled(false)
        NotificationSoundPlayer.play(app, NotificationSoundEvent.MESSAGE_SENT)
        // With sound disabled no player is created, so the count stays at the message's one.
        assertEquals(1, players.size)

        settings.setSoundEnabled(true)
        settings.setSoundChoice(NotificationSoundEvent.INCOMING_CALL, "chime")
        NotificationSoundPlayer.startRinging(app)
        NotificationSoundPlayer.startRinging(app)
        val ring = players[1]
        // The two startRinging calls add only one player: the message's plus the ring's make 2.
        assertEquals(2, players.size)
        assertEquals(raw(R.raw.chime), shadowOf(ring).dataSource)
        assertTrue(ring.isLooping)
        NotificationSoundPlayer.stopRinging(app)
        // Stopping releases the ring player, and the vibrator no longer vibrates.
        assertEquals(State.END, shadowOf(ring).state)
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        NotificationSoundPlayer.startRingback(app)
        assertEquals(raw(R.raw.call_ringback), shadowOf(players[2]).dataSource)
        NotificationSoundPlayer.stopRingback()
        assertEquals(State.END, shadowOf(players[2]).state)
    }

    @Test
    fun callsNeedTheMicrophoneAndVideoCallsTheCamera() {
        // With nothing granted yet, all four permissions are missing, in this order.
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
            AppPermissions.missing(app),
        )
        assertFalse(AppPermissions.callReady(app, video = false))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(AppPermissions.callReady(app, video = false))
        assertFalse(AppPermissions.callReady(app, video = true))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(AppPermissions.callReady(app, video = true))
        // With microphone and camera granted, two of the four remain.
        assertEquals(2, AppPermissions.missing(app).size)
    }
}
