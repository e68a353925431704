package com.torravik.sdk;

@FunctionalInterface
public interface OnAvatarResultCallback {
    /**
     * Receives the user id and raw image bytes, not a decoded image.
     */
    void onAvatarResult(String userId, byte[] imageData);
}
