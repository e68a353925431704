package com.torravik.sdk;

@FunctionalInterface
public interface OnFileAvailableCallback {
    /**
     * Mixes Strings and a long: fileSize comes before fileName.
     */
    void onFileAvailable(String messageId, String errorMessage, long fileSize, String fileName);
}
