package com.torravik.sdk;

@FunctionalInterface
public interface OnCallAnsweredCallback {
    /**
     * Both ids are Strings, and callerId always comes before calleeId.
     */
    void onCallAnswered(String callerId, String calleeId);
}
