package com.torravik.sdk;

@FunctionalInterface
public interface OnPushRegisteredCallback {
    /**
     * status comes before error in the argument order.
     */
    void onPushRegistered(String status, String error);
}
