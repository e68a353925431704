package com.torravik.sdk;

@FunctionalInterface
public interface OnPasswordChangedCallback {
    /**
     * Receives one String parameter named emailId.
     */
    void onPasswordChanged(String emailId);
}
