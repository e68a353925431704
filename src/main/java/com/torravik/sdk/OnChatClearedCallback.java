package com.torravik.sdk;

@FunctionalInterface
public interface OnChatClearedCallback {
    /**
     * Only the result JSON string is passed to the implementer.
     */
    void onChatCleared(String resultJson);
}
