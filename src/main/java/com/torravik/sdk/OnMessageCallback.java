package com.torravik.sdk;

@FunctionalInterface
public interface OnMessageCallback {
    /**
     * reactions arrives as a long, while every other argument is a String.
     */
    void onMessage(String deliveredAt, String fontColor, String from,
                   String id, long reactions);
}
