package com.torravik.sdk;

@FunctionalInterface
public interface OnCallEndedCallback {
    /**
     * Takes two String ids; swapping them in a lambda goes unnoticed.
     */
    void onCallEnded(String callerId, String calleeId);
}
