package com.torravik.sdk;

@FunctionalInterface
public interface OnCallRedirectCallback {
    /**
     * Argument order is callerId, then calleeId, as in sibling callbacks.
     */
    void onCallRedirect(String callerId, String calleeId);
}
