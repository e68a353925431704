package com.torravik.sdk;

@FunctionalInterface
public interface OnEmailChangedCallback {
    /**
     * Argument order is status, then error; both are Strings.
     */
    void onEmailChanged(String status, String error);
}
