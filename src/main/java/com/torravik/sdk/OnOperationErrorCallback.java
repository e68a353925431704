package com.torravik.sdk;

@FunctionalInterface
public interface OnOperationErrorCallback {
    /**
     * The numeric exitCode comes before the command string.
     */
    void onOperationError(int exitCode, String command);
}
