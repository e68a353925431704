package com.torravik.sdk;

@FunctionalInterface
public interface OnChatClearedCallback {
    /**
     * Only the messageId string is passed to the implementer.
     */
    void onChatCleared(String messageId);
}
