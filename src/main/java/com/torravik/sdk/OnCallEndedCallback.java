package com.torravik.sdk;

@FunctionalInterface
public interface OnCallEndedCallback {
    /**
     * Takes two Strings, callId then reason; swapping them in a lambda goes unnoticed.
     */
    void onCallEnded(String callId, String reason);
}
