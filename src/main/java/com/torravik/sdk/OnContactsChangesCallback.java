package com.torravik.sdk;

@FunctionalInterface
public interface OnContactsChangesCallback {
    /**
     * The changes arrive as one JSON string, not as parsed contacts.
     */
    void onContactsChanges(String changesJson);
}
