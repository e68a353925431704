/*
 * Call handling for the app view model: starting outgoing calls, reacting to call state changes
 * and logging call history. `callBack` looks up or creates the chat on the IO dispatcher, then
 * starts the call on Main. `wireCallLifecycle` installs callbacks on a `CallViewModel` and keeps
 * per-wiring state in captured local variables, comparing each new state with the previous one to
 * find edges. When a call leaves the live states, `recordCallHistory` derives status and duration
 * from the last live state and the end state, and `appendHistory` writes the entry through the
 * repository on IO.
 */
package org.torravik

import android.content.Context
import android.content.Intent

import androidx.lifecycle.viewModelScope

import com.torravik.sdk.CallViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.torravik.data.model.CallHistoryEntry
import org.torravik.data.model.CallHistoryStatus
import org.torravik.push.PendingPushCall
import org.torravik.util.AppPermissions
import org.torravik.util.IncomingCallNotifier
import org.torravik.util.NotificationSoundEvent
import org.torravik.util.NotificationSoundPlayer

/** Start a call of the given `kind` to `peerId` in its (found or created) chat. */
fun TorravikAppViewModel.callBack(peerId: String, kind: String) {
    val callVM = callVM ?: return
    viewModelScope.launch(Dispatchers.IO) {
        val repository = repository ?: return@launch
        // A null chat ends the coroutine silently, so no call is started.
        val chat = repository.findOrCreateChat(peerId) ?: return@launch
        withContext(Dispatchers.Main) {
            callVM.startCall(peerId, chat.id.toString(), kind)
        }
    }
}

/**
 * Watch [vm]'s state changes: apply a pending push answer/decline or ring for
 * incoming invites, play ringback for outgoing calls, keep the call service
 * informed while a call is active and record call history when a call ends.
 * Invites rejected while busy are recorded as missed.
 */
fun TorravikAppViewModel.wireCallLifecycle(vm: CallViewModel, context: Context) {
    // These locals are captured by the lambda and persist across callbacks, so each call to
    // `wireCallLifecycle` gets its own independent tracking state.
    var prev: CallViewModel.CallState = vm.state
    var callStartTime = 0L
    var connectTime = 0L
    var isOutgoingCall = false
    val wiredAt = System.currentTimeMillis()
    vm.onStateChanged = { now ->
        val p = prev; prev = now
        val wasIn = p is CallViewModel.CallState.Incoming
        val nowIn = now is CallViewModel.CallState.Incoming
        if (nowIn && !wasIn) {
            val inc = now as CallViewModel.CallState.Incoming
            val id = inc.callId
            pushCall = null
            // `take` fetches the answer or decline gesture stored from a push for this call id.
            val gesture = PendingPushCall.take(id)
            // `&&` binds tighter than `||`, so an answer needs `callReady` (with the video check)
            // while a decline needs nothing more. An answer gesture without the needed permissions
            // falls through to normal ringing.
            if (gesture == PendingPushCall.ACTION_ANSWER && AppPermissions.callReady(context, inc.kind == "video") ||
                gesture == PendingPushCall.ACTION_DECLINE
            ) {
                IncomingCallNotifier.dismiss(context)
                viewModelScope.launch(Dispatchers.Main) {
                    // The state is read again before acting, so a call that already changed or
                    // ended is left untouched.
                    val cur = vm.state
                    if (cur is CallViewModel.CallState.Incoming && cur.callId == id) {
                        if (gesture == PendingPushCall.ACTION_ANSWER) vm.answer() else vm.decline()
                    }
                }
            } else {
                if (System.currentTimeMillis() - wiredAt < 3000) {
                    // Right after wiring, ring only if the invite is still pending after a short delay.
                    viewModelScope.launch(Dispatchers.Main) {
                        // For example, an invite arriving 1000 ms after wiring rings no earlier
                        // than 1500 ms after wiring, and only if the same call id is still
                        // incoming.
                        delay(500)
                        val cur = vm.state
                        if (cur is CallViewModel.CallState.Incoming && cur.callId == id) {
                            NotificationSoundPlayer.startRinging(context)
                            IncomingCallNotifier.show(
                                context,
                                cur.callId,
                                cur.peerId,
                                cur.kind,
                                cur.roomId
                            )
                        }
                    }
                } else {
                    NotificationSoundPlayer.startRinging(context)
                    IncomingCallNotifier.show(context, inc.callId, inc.peerId, inc.kind, inc.roomId)
                }
            }
        } else if (wasIn && !nowIn) {
            // Every exit from Incoming, whether answered, declined or ended, silences the ring and
            // removes the notification.
            NotificationSoundPlayer.stopRinging(context)
            IncomingCallNotifier.dismiss(context)
        }

        val wasOut = p is CallViewModel.CallState.Outgoing
        val nowOut = now is CallViewModel.CallState.Outgoing
        if (nowOut && !wasOut) {
            NotificationSoundPlayer.startRingback(context)
        } else if (wasOut && !nowOut) {
            NotificationSoundPlayer.stopRingback()
        }

        val wasIdle = p is CallViewModel.CallState.Idle
        if (wasIdle && nowOut) {
            // Direction and start time are recorded only on a move out of Idle. `callStartTime`
            // becomes the history timestamp.
            callStartTime = System.currentTimeMillis()
            isOutgoingCall = true
        } else if (wasIdle && nowIn) {
            callStartTime = System.currentTimeMillis()
            isOutgoingCall = false
        }
        if (connectTime == 0L && (now is CallViewModel.CallState.Connecting || now is CallViewModel.CallState.Active)) {
            connectTime = System.currentTimeMillis()
        }

        if (isLive(p) && !isLive(now)) {
            NotificationSoundPlayer.play(context, NotificationSoundEvent.CALL_ENDED)
            // History is recorded before the times are reset, because `recordCallHistory` reads
            // both values.
            recordCallHistory(isOutgoingCall, connectTime, callStartTime, p, now)
            callStartTime = 0L
            connectTime = 0L
        }

        val nowActive = now is CallViewModel.CallState.Active
        val wasActive = p is CallViewModel.CallState.Active
        if (nowActive && !wasActive) {
            val act = now as CallViewModel.CallState.Active
            // The service is told when a call becomes active, along with whether it has video, and
            // again when the call stops being active.
            context.startService(
                Intent(context, TorravikService::class.java)
                    .setAction(TorravikService.ACTION_CALL_ACTIVE)
                    .putExtra(TorravikService.EXTRA_VIDEO, act.hasVideo)
            )
        } else if (wasActive && !nowActive) {
            context.startService(
                Intent(context, TorravikService::class.java)
                    .setAction(TorravikService.ACTION_CALL_ENDED)
            )
        }
    }
    // A busy rejection is logged as an incoming call with zero duration, stamped with the current
    // time.
    vm.onBusyInviteRejected = { _, peerId, kind ->
        appendHistory(peerId, kind, false, System.currentTimeMillis(), 0, CallHistoryStatus.MISSED)
    }
}

/**
 * Outgoing, Incoming, Connecting and Active count as live, so a move to Idle or Ended from any of
 * them triggers the end-of-call handling.
 */
private fun isLive(state: CallViewModel.CallState): Boolean =
    state is CallViewModel.CallState.Outgoing ||
        state is CallViewModel.CallState.Incoming ||
        state is CallViewModel.CallState.Connecting ||
        state is CallViewModel.CallState.Active

private fun TorravikAppViewModel.appendHistory(
    peerId: String, kind: String, isOutgoing: Boolean,
    time: Long, duration: Long, status: CallHistoryStatus
) {
    // The write runs on IO and is not awaited. If there is no repository, nothing is recorded.
    viewModelScope.launch(Dispatchers.IO) {
        repository?.appendCallHistory(
            CallHistoryEntry(
                peerTorravikId = peerId,
                kind = kind,
                isOutgoing = isOutgoing,
                timestamp = time,
                duration = duration,
                status = status
            )
        )
    }
}

private fun TorravikAppViewModel.recordCallHistory(
    isOutgoingCall: Boolean,
    connectTime: Long,
    callStartTime: Long,
    p: CallViewModel.CallState,
    now: CallViewModel.CallState
) {
    // A call counts as connected only if the last live state was Active. Ending from Connecting is
    // treated as not connected.
    val peerKindConnected = when (p) {
        is CallViewModel.CallState.Outgoing -> {
            Triple(p.peerId, p.kind, false)
        }
        is CallViewModel.CallState.Incoming -> {
            Triple(p.peerId, p.kind, false)
        }
        is CallViewModel.CallState.Connecting -> {
            Triple(p.peerId, p.kind, false)
        }
        is CallViewModel.CallState.Active -> {
            Triple(p.peerId, p.kind, true)
        }
        else -> return
    }
    val peerId = peerKindConnected.first
    val kind = peerKindConnected.second
    val connected = peerKindConnected.third

    val status = if (connected) {
        CallHistoryStatus.COMPLETED
    } else {
        when (now) {
            is CallViewModel.CallState.Idle -> {
                // An end straight to Idle is logged as cancelled for outgoing calls and declined
                // for incoming ones.
                if (isOutgoingCall) CallHistoryStatus.CANCELLED else CallHistoryStatus.DECLINED
            }
            is CallViewModel.CallState.Ended -> {
                if (isOutgoingCall) {
                    // For example, an outgoing call ending with reason "busy" is logged as
                    // DECLINED, while any other reason gives NO_ANSWER.
                    if (now.reason == "declined_by_callee" || now.reason == "busy") {
                        CallHistoryStatus.DECLINED
                    } else {
                        CallHistoryStatus.NO_ANSWER
                    }
                } else {
                    CallHistoryStatus.MISSED
                }
            }
            else -> return
        }
    }

    val duration = if (connected) {
        // Duration runs from the first Connecting or Active state, so it includes connecting time.
        // For example, a `connectTime` of 10000 with an end at 70000 gives 60000 ms.
        System.currentTimeMillis() - connectTime
    } else {
        0L
    }

    appendHistory(peerId, kind, isOutgoingCall, callStartTime, duration, status)
}
