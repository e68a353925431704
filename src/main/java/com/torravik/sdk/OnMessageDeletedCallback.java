package com.torravik.sdk;

@FunctionalInterface
public interface OnMessageDeletedCallback {
    /**
     * Receives only the result JSON string of the deleted message.
     */
    void onMessageDeleted(String resultJson);
}
