/*
 * Hands data-only pushes to TorravikFirebaseMessagingService through onMessageReceived and checks
 * what follows: message, file and reaction pushes post notifications per sender through
 * MessageNotifier, while call pushes start IncomingCallWatchService and leave a PendingPushCall.
 * MessageNotifier also records whether the app or a push showed each event, so a push for
 * something the app already showed is skipped. The watch service's connected flag and the pending
 * call outlive a test, so tearDown resets both.
 */
package org.torravik.push

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torravik.util.IncomingCallNotifier

/** Pushes handed to the FCM service the way Firebase does, by its onMessageReceived. */
@RunWith(RobolectricTestRunner::class)
class PushDeliveryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val service = Robolectric.buildService(TorravikFirebaseMessagingService::class.java).create().get()

    /**
     * Builds a RemoteMessage with only a data map, its entries taken from the pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("server@fcm").setData(mapOf(*data)).build())

    @After
    fun tearDown() {
        IncomingCallWatchService.setAppConnected(false)
        IncomingCallWatchService.stop(app)
        // Clears the pending call, by its own id, only when one exists.
        PendingPushCall.peek()?.let { PendingPushCall.clear(it.callId) }
    }

    @Test
    fun messageFileAndReactionPushesPostOneNotificationPerSender() {
        push("category" to "message", "sender_id" to "ana")
        push("category" to "reaction", "sender_id" to "bo", "emoji" to "🔥")
        push("category" to "file", "sender_id" to "ana")
        push("category" to "unknown", "sender_id" to "cy")

        // Four pushes leave two notifications: the unknown category posts nothing, and ana's
        // message and file share one notification because the sender is its tag.
        assertEquals(2, notifications.size())
        // Notifications are looked up by tag, the sender id, and the id 3001 used for every
        // sender.
        val bo = notifications.getNotification("bo", 3001)
        assertEquals(PushChannels.MESSAGES_CHANNEL_ID, bo.channelId)
        assertEquals("Reacted 🔥 to your message", bo.extras.getString("android.text"))
        // ana's notification shows the text of the later push, the file.
        assertEquals("Sent you a file", notifications.getNotification("ana", 3001).extras.getString("android.text"))
        // These recency checks record which path showed ana's file: the push, not the app.
        assertTrue(MessageNotifier.shownByPushRecently("ana", "file"))
        assertFalse(MessageNotifier.shownByAppRecently("ana", "file"))

        // A message the app already showed is not shown again by its push.
        MessageNotifier.show(app, "dee", "message", shownInApp = true, badge = 4)
        push("category" to "message", "sender_id" to "dee")
        // The later push for dee is skipped: it is not marked as shown by push, and the
        // notification keeps the app's badge number.
        assertFalse(MessageNotifier.shownByPushRecently("dee", "message"))
        assertEquals(4, notifications.getNotification("dee", 3001).number)

        // A count of 0 removes every posted notification.
        MessageNotifier.setCount(app, 0)
        assertEquals(0, notifications.size())
    }

    @Test
    fun callPushWithoutConnectionStartsTheWatchOnce() {
        // The second push repeats call c2 and the third has no call_id; only the first may start
        // the watch service.
        push("category" to "call", "call_id" to "c2", "caller_id" to "bo")
        push("category" to "call", "call_id" to "c2", "caller_id" to "bo")
        push("category" to "call", "caller_id" to "cy")

        val started: Intent = shadowOf(app).nextStartedService
        assertEquals(IncomingCallWatchService::class.java.name, started.component!!.className)
        assertEquals("c2", PendingPushCall.fromIntent(started)!!.callId)
        // No second start is queued, so neither the repeat nor the push without an id started
        // anything.
        assertNull(shadowOf(app).nextStartedService)
        // The call also stays pending for the app to take up, and the push path itself posts no
        // notification.
        assertEquals("c2", PendingPushCall.peek()!!.callId)
        assertEquals(0, notifications.size())

        // The service itself shows the call notification in the foreground until the app connects.
        val watch = Robolectric.buildService(IncomingCallWatchService::class.java, started).create().startCommand(0, 1)
        assertEquals(IncomingCallNotifier.NOTIFICATION_ID, shadowOf(watch.get()).lastForegroundNotificationId)
        IncomingCallWatchService.stop(app)
        watch.destroy()
        // stop followed by destroy must take the service out of the foreground.
        assertTrue(shadowOf(watch.get()).isForegroundStopped)
    }
}
