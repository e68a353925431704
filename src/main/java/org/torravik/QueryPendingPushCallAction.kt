package org.torravik

import android.content.Context

import com.torravik.sdk.CallViewModel

import org.torravik.push.PendingPushCall
import org.torravik.util.AppPermissions
import org.torravik.util.IncomingCallNotifier

/** Applies the queried state of a pushed call: while it is still ringing, the
 *  pending answer/decline is carried out (or the invite is replayed into the
 *  call view-model); otherwise the pending push and its notification are removed. */
internal class QueryPendingPushCallAction(
    private val state: String,
    private val model: TorravikAppViewModel,
    private val callId: String,
    private val ctx: Context,
    private val pending: PendingPushCall.Call,
) {
    suspend operator fun invoke() {
        if (state == "ringing") {
            // Without a call view-model, nothing happens and the pending push stays stored.
            val vm = model.callVM ?: return
            val callState = vm.state
            // The pending action applies only to the incoming call with this id.
            if (callState is CallViewModel.CallState.Incoming &&
                callState.callId == callId
            ) {
                // Carry out the action the user picked on the push notification.
                when (PendingPushCall.take(callId)) {
                    PendingPushCall.ACTION_ANSWER -> {
                        // Only answer when the permissions the call needs are granted.
                        val video = callState.kind == "video"
                        // Without the needed permissions the call is not answered and keeps
                        // ringing.
                        if (AppPermissions.callReady(ctx, video)) {
                            vm.answer()
                        }
                    }
                    PendingPushCall.ACTION_DECLINE -> vm.decline()
                }
            } else {
                // No matching incoming call yet: feed the pushed invite into the view-model.
                vm.onCallInvite(pending.callId, pending.callerId, pending.roomId, pending.kind)
            }
        } else {
            // Any state other than "ringing" counts as over, so the stored push is dropped.
            PendingPushCall.clear(callId)
            // Reset pushCall only if it still refers to this call, not another one.
            if (model.pushCall?.callId == callId) model.pushCall = null
            IncomingCallNotifier.dismiss(ctx)
            model.log("push call $callId is $state, notification removed")
        }
    }
}
