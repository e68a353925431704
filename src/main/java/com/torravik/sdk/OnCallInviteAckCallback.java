package com.torravik.sdk;

@FunctionalInterface
public interface OnCallInviteAckCallback {
    /**
     * accepted is passed as a String rather than a boolean.
     */
    void onCallInviteAck(String callerId, String calleeId, String accepted,
                          String mediaType);
}
