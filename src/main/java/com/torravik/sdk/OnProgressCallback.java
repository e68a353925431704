package com.torravik.sdk;

@FunctionalInterface
public interface OnProgressCallback {
    /**
     * Progress is currentProgress out of totalProgress, e.g. 512 of 2048.
     */
    void onProgress(String messageId, String errorMessage, long currentProgress, long totalProgress);
}
