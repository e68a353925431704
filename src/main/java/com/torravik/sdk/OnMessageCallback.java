package com.torravik.sdk;

@FunctionalInterface
public interface OnMessageCallback {
    /**
     * timestamp arrives as a long, while every other argument is a String.
     */
    void onMessage(String senderId, String targetId, String messageId,
                   String body, long timestamp);
}
