package com.torravik.sdk;

@FunctionalInterface
public interface OnCallRedirectCallback {
    /**
     * Argument order is callerId, then calleeId.
     */
    void onCallRedirect(String callerId, String calleeId);
}
