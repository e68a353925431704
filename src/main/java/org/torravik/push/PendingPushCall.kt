package org.torravik.push

import android.content.Intent

/**
 * Process-wide stash for an incoming call that arrived via push.
 * The stash is cleared by call_id.
 */
object PendingPushCall {
    /** Invoked after a call has been stashed. */
    @Volatile var onSet: ((Call) -> Unit)? = null
    /** Invoked after [clear] was called for a call id. */
    @Volatile var onCleared: ((String) -> Unit)? = null

    /** What the user chose / what action this launch intent represents. */
    const val ACTION_OPEN = "open"
    const val ACTION_ANSWER = "answer"
    const val ACTION_DECLINE = "decline"

    /** Intent extras the push path puts on the Activity/Receiver intents. */
    const val EXTRA_CALL_ID = "org.torravik.extra.CALL_ID"
    const val EXTRA_CALLER_ID = "org.torravik.extra.CALLER_ID"
    const val EXTRA_KIND = "org.torravik.extra.CALL_KIND"
    const val EXTRA_ROOM_ID = "org.torravik.extra.ROOM_ID"
    const val EXTRA_ACTION = "org.torravik.extra.CALL_ACTION"

    data class Call(
        val callId: String,
        val callerId: String,
        val kind: String,
        val roomId: String,
        val action: String,
    )

    /**
     * Read and written only while holding this object's monitor.
     */
    private var pending: Call? = null

    /**
     * The stash is written under the lock, but onSet runs after the lock is released, so other
     * threads calling peek, take or clear are not blocked while the callback runs.
     */
    fun set(call: Call) {
        synchronized(this) {
            pending = call
        }
        onSet?.invoke(call)
    }

    @Synchronized
    fun peek(): Call? = pending

    /** Clear the stash only if it matches [callId] (never clobber a fresher one). */
    @Synchronized
    fun take(callId: String): String? {
        val ref = pending ?: return null
        if (ref.callId != callId) return null
        pending = null
        return ref.action
    }

    fun clear(callId: String) {
        synchronized(this) {
            if (pending?.callId == callId) {
                pending = null
            }
        }
        // Fires for every call id passed in, even when the stash held another call or nothing.
        onCleared?.invoke(callId)
    }

    /** Put [call] on [intent] under the extras [fromIntent] reads. */
    fun toIntent(intent: Intent, call: Call): Intent = intent
        .putExtra(EXTRA_CALL_ID, call.callId)
        .putExtra(EXTRA_CALLER_ID, call.callerId)
        .putExtra(EXTRA_KIND, call.kind)
        .putExtra(EXTRA_ROOM_ID, call.roomId)
        .putExtra(EXTRA_ACTION, call.action)

    /** Decode an intent the launch activity / receiver got. Returns null when
     * the intent doesn't carry a usable call stash. */
    fun fromIntent(intent: Intent?): Call? {
        if (intent == null) return null
        // A missing or empty call id yields null. Other missing extras default to an empty caller
        // and room, "audio", and ACTION_OPEN.
        val id = intent.getStringExtra(EXTRA_CALL_ID) ?: return null
        if (id.isEmpty()) return null
        return Call(
            callId = id,
            callerId = intent.getStringExtra(EXTRA_CALLER_ID) ?: "",
            kind = intent.getStringExtra(EXTRA_KIND) ?: "audio",
            roomId = intent.getStringExtra(EXTRA_ROOM_ID) ?: "",
            action = intent.getStringExtra(EXTRA_ACTION) ?: ACTION_OPEN,
        )
    }
}
