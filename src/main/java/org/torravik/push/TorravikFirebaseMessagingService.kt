package org.torravik.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.torravik.util.IncomingCallNotifier

/**
 * Receives FCM messages: stores new tokens, shows message notifications and
 * rings for incoming calls.
 */
class TorravikFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken: received a new FCM token")
        PushTokenStore.set(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val category = data["category"].orEmpty()
        val senderId = data["sender_id"].orEmpty()

        Log.d(TAG, "onMessageReceived: category=$category")

        // Categories not listed here are ignored.
        when (category) {
            "message", "file", "reaction" -> {
                // Skip if the app itself posted this notification recently,
                // to avoid a duplicate.
                if (!MessageNotifier.shownByAppRecently(senderId, category)) {
                    MessageNotifier.show(
                        applicationContext,
                        senderId,
                        category,
                        shownInApp = false,
                        text = null,
                        emoji = data["emoji"].orEmpty(),
                    )
                }
            }
            "call" -> {
                val callId = data["call_id"].orEmpty()
                // A call push without call_id is dropped, so nothing rings and nothing is stashed.
                if (callId.isEmpty()) return
                val call = PendingPushCall.Call(
                    callId = callId,
                    callerId = data["caller_id"] ?: senderId,
                    kind = data["call_kind"] ?: "audio",
                    roomId = data["room_id"].orEmpty(),
                    action = PendingPushCall.ACTION_OPEN,
                )
                // A missing or non-numeric ring_seconds is passed on as 0.
                val ringSeconds = data["ring_seconds"]?.toLongOrNull() ?: 0L
                // Without a live app connection, let the watch service handle
                // the ring; fall back to the push notification otherwise.
                // When the app is connected, the watch service is skipped. If start returns false,
                // the notification below rings instead.
                if (!IncomingCallWatchService.appConnected) {
                    if (IncomingCallWatchService.start(applicationContext,
                            call = call, ringSeconds = ringSeconds)) {
                        return
                    }
                }
                IncomingCallNotifier.showFromPush(
                    applicationContext,
                    callId = call.callId,
                    callerId = call.callerId,
                    kind = call.kind,
                    roomId = call.roomId,
                    ringSeconds = ringSeconds,
                )
                // A redelivered push for the same call leaves the stash alone, so onSet does not
                // fire twice for it.
                if (PendingPushCall.peek()?.callId != call.callId) {
                    PendingPushCall.set(call)
                }
            }
        }
    }

    companion object {
        private const val TAG = "TorravikFCM"
    }
}
