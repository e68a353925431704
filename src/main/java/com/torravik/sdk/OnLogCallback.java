/*
 * Log sink callback in which level comes before message, both plain Strings.
 */
package com.torravik.sdk;

@FunctionalInterface
public interface OnLogCallback {
    void onLog(String level, String message);
}
