package com.torravik.sdk;

@FunctionalInterface
public interface OnAvatarResultCallback {
    /**
     * Receives the reply's JSON envelope and the raw image bytes, not a decoded image.
     */
    void onAvatarResult(String resultJson, byte[] imageData);
}
