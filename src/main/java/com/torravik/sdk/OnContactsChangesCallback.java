package com.torravik.sdk;

@FunctionalInterface
public interface OnContactsChangesCallback {
    /**
     * Only the chatType string is passed, not the changed contacts.
     */
    void onContactsChanges(String chatType);
}
