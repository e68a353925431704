package com.torravik.sdk;

@FunctionalInterface
public interface OnFileCancelCallback {
    /**
     * Argument order differs from siblings: errorMessage comes before messageId.
     */
    void onFileCancel(String errorMessage, String messageId);
}
