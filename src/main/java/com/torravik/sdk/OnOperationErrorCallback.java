package com.torravik.sdk;

@FunctionalInterface
public interface OnOperationErrorCallback {
    /**
     * The numeric frameType comes before the message string.
     */
    void onOperationError(int frameType, String message);
}
