/*
 * Profile reply callback that receives the profile as one JSON String.
 */
package com.torravik.sdk;

@FunctionalInterface
public interface OnProfileResultCallback {
    void onProfileResult(String profileJson);
}
