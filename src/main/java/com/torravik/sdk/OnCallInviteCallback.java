package com.torravik.sdk;

@FunctionalInterface
public interface OnCallInviteCallback {
    /**
     * Carries roomId and kind after the call and caller ids.
     */
    void onCallInvite(String callId, String callerId, String roomId, String kind);
}
