package com.torravik.sdk;

@FunctionalInterface
public interface OnPasswordChangedCallback {
    /**
     * Receives one String parameter, the result JSON.
     */
    void onPasswordChanged(String resultJson);
}
