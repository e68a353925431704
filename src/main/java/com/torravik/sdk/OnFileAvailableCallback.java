package com.torravik.sdk;

@FunctionalInterface
public interface OnFileAvailableCallback {
    /**
     * Mixes Strings and a long: size comes after filename.
     */
    void onFileAvailable(String fileId, String filename, long size, String senderId);
}
