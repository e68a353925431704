package com.torravik.sdk;

@FunctionalInterface
public interface OnMessageDeletedCallback {
    /**
     * Receives only the messageId string of the deleted message.
     */
    void onMessageDeleted(String messageId);
}
