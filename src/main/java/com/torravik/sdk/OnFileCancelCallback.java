package com.torravik.sdk;

@FunctionalInterface
public interface OnFileCancelCallback {
    /**
     * Argument order is fileId, then reason.
     */
    void onFileCancel(String fileId, String reason);
}
