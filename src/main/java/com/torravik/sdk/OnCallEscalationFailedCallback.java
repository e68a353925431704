package com.torravik.sdk;

@FunctionalInterface
public interface OnCallEscalationFailedCallback {
    /**
     * Adds errorReason after the usual callerId and calleeId pair.
     */
    void onCallEscalationFailed(String callerId, String calleeId, String errorReason);
}
