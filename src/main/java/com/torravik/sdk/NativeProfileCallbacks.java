/*
 * Groups two single-method callback types: one takes JSON bytes, the other takes JSON plus raw
 * image bytes.
 */
package com.torravik.sdk;

/**
 * Package-private interfaces for native profile queries.
 */
final class NativeProfileCallbacks {

    private NativeProfileCallbacks() {}

    @FunctionalInterface
    interface Json {
        void onJson(byte[] jsonBytes);
    }

    @FunctionalInterface
    interface Avatar {
        void onAvatar(byte[] jsonBytes, byte[] imageData);
    }
}
