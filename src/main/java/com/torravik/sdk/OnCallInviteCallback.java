package com.torravik.sdk;

@FunctionalInterface
public interface OnCallInviteCallback {
    /**
     * Carries mediaType and requestId after the caller and callee ids.
     */
    void onCallInvite(String callerId, String calleeId, String mediaType, String requestId);
}
