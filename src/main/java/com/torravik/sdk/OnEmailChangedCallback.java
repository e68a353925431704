package com.torravik.sdk;

@FunctionalInterface
public interface OnEmailChangedCallback {
    /**
     * Argument order is eventId, then errorMessage; both are Strings.
     */
    void onEmailChanged(String eventId, String errorMessage);
}
