package com.torravik.sdk;

@FunctionalInterface
public interface OnCallTimeoutCallback {
    /**
     * Receives callerId then calleeId; both are Strings, so order matters.
     */
    void onCallTimeout(String callerId, String calleeId);
}
