package com.torravik.sdk;

@FunctionalInterface
public interface OnFileReceivedCallback {
    /**
     * Three Strings in a fixed order: fileId, filename, then localPath.
     */
    void onFileReceived(String fileId, String filename, String localPath);
}
