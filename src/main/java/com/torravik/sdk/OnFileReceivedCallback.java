package com.torravik.sdk;

@FunctionalInterface
public interface OnFileReceivedCallback {
    /**
     * Three Strings in a fixed order: inReplyTo, messageId, then errorMessage.
     */
    void onFileReceived(String inReplyTo, String messageId, String errorMessage);
}
