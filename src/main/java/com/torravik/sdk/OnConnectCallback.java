/*
 * Single callback with no arguments, so implementers get no connection details through it.
 */
package com.torravik.sdk;

@FunctionalInterface
public interface OnConnectCallback {
    void onConnect();
}
