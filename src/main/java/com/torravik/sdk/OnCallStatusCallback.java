package com.torravik.sdk;

@FunctionalInterface
public interface OnCallStatusCallback {
    /**
     * Only the two ids are passed, with no separate status value.
     */
    void onCallStatus(String callerId, String calleeId);
}
