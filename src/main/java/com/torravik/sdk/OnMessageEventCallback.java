package com.torravik.sdk;

@FunctionalInterface
public interface OnMessageEventCallback {
    /**
     * Receives one String parameter named emailId.
     */
    void onMessageEvent(String emailId);
}
