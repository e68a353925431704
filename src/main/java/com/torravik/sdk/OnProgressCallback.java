package com.torravik.sdk;

@FunctionalInterface
public interface OnProgressCallback {
    /**
     * Progress is done out of total, e.g. 512 of 2048.
     */
    void onProgress(String fileId, String direction, long done, long total);
}
