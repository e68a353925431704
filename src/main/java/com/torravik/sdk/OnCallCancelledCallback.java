package com.torravik.sdk;

@FunctionalInterface
public interface OnCallCancelledCallback {
    /**
     * Same argument order as the other call callbacks: callId, then reason.
     */
    void onCallCancelled(String callId, String reason);
}
