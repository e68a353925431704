package com.torravik.sdk;

@FunctionalInterface
public interface OnMessageEventCallback {
    /**
     * Receives one String parameter, the event JSON.
     */
    void onMessageEvent(String eventJson);
}
