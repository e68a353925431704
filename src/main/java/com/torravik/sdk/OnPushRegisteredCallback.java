package com.torravik.sdk;

@FunctionalInterface
public interface OnPushRegisteredCallback {
    /**
     * deviceToken comes before errorMessage in the argument order.
     */
    void onPushRegistered(String deviceToken, String errorMessage);
}
