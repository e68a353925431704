package com.torravik.sdk;

@FunctionalInterface
public interface OnCallInviteAckCallback {
    /**
     * callId is the id the server assigned to the outgoing call.
     */
    void onCallInviteAck(String callId, String calleeId, String roomId,
                          String kind);
}
