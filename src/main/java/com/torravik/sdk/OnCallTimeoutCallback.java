package com.torravik.sdk;

@FunctionalInterface
public interface OnCallTimeoutCallback {
    /**
     * Receives callId then reason; both are Strings, so order matters.
     */
    void onCallTimeout(String callId, String reason);
}
