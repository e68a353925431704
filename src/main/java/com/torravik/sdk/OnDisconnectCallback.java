/*
 * Single callback that receives the disconnect reason as its only String argument.
 */
package com.torravik.sdk;

@FunctionalInterface
public interface OnDisconnectCallback {
    void onDisconnect(String reason);
}
