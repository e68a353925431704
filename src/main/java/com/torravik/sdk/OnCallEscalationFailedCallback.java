package com.torravik.sdk;

@FunctionalInterface
public interface OnCallEscalationFailedCallback {
    /**
     * Adds the failed operation and its reason after the call's roomId.
     */
    void onCallEscalationFailed(String roomId, String operation, String reason);
}
