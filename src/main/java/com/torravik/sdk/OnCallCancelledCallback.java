package com.torravik.sdk;

@FunctionalInterface
public interface OnCallCancelledCallback {
    /**
     * Same argument order as the other call callbacks: callerId, then calleeId.
     */
    void onCallCancelled(String callerId, String calleeId);
}
