package com.torravik.sdk;

@FunctionalInterface
public interface OnCallAnsweredCallback {
    /**
     * Both ids are Strings, and callId always comes before roomId.
     */
    void onCallAnswered(String callId, String roomId);
}
