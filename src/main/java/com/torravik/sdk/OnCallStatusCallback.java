package com.torravik.sdk;

@FunctionalInterface
public interface OnCallStatusCallback {
    /**
     * Passes the callId and its state, such as "ringing".
     */
    void onCallStatus(String callId, String state);
}
