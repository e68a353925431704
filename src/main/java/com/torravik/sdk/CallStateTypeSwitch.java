/*
 * Classifies an object against an ordered list of CallViewModel.CallState subtypes, one list per
 * method, tested in a fixed order so that the first match wins. Passing a larger startIndex skips
 * the earlier cases.
 */
package com.torravik.sdk;

import java.util.Objects;

// Each method returns the index of the first matching case at or after
// startIndex, -1 for null and -2 when no case matches.
public final class CallStateTypeSwitch {
    public static int connectingOrActive(Object obj, int startIndex) {
        // checkIndex throws IndexOutOfBoundsException unless 0 <= startIndex < 3; the bound is one
        // past the last case, so startIndex 2 is accepted and skips every case. The check runs
        // before the null test, so a bad index throws even for null.
        Objects.checkIndex(startIndex, 3);
        if (obj == null) {
            return -1;
        }
        if (startIndex == 0 && (obj instanceof CallViewModel.CallState.Connecting)) {
            return 0;
        }
        // Example: an Active state returns 1 for startIndex 0 or 1, but -2 for startIndex 2.
        if (startIndex <= 1 && (obj instanceof CallViewModel.CallState.Active)) {
            return 1;
        }
        return -2;
    }

    public static int outgoingIncomingConnectingOrActive(Object obj, int startIndex) {
        Objects.checkIndex(startIndex, 5);
        if (obj == null) {
            return -1;
        }
        // startIndex == 0 behaves like <= 0 because checkIndex has already rejected negatives.
        if (startIndex == 0 && (obj instanceof CallViewModel.CallState.Outgoing)) {
            return 0;
        }
        if (startIndex <= 1 && (obj instanceof CallViewModel.CallState.Incoming)) {
            return 1;
        }
        if (startIndex <= 2 && (obj instanceof CallViewModel.CallState.Connecting)) {
            return 2;
        }
        if (startIndex <= 3 && (obj instanceof CallViewModel.CallState.Active)) {
            return 3;
        }
        return -2;
    }

    public static int outgoingConnectingOrActive(Object obj, int startIndex) {
        Objects.checkIndex(startIndex, 4);
        if (obj == null) {
            return -1;
        }
        if (startIndex == 0 && (obj instanceof CallViewModel.CallState.Outgoing)) {
            return 0;
        }
        if (startIndex <= 1 && (obj instanceof CallViewModel.CallState.Connecting)) {
            return 1;
        }
        if (startIndex <= 2 && (obj instanceof CallViewModel.CallState.Active)) {
            return 2;
        }
        return -2;
    }

    public static int outgoingIncomingOrConnecting(Object obj, int startIndex) {
        // Bound 4 allows startIndex 3, which skips all three cases and yields -2 for any non-null
        // obj.
        Objects.checkIndex(startIndex, 4);
        if (obj == null) {
            return -1;
        }
        if (startIndex == 0 && (obj instanceof CallViewModel.CallState.Outgoing)) {
            return 0;
        }
        if (startIndex <= 1 && (obj instanceof CallViewModel.CallState.Incoming)) {
            return 1;
        }
        if (startIndex <= 2 && (obj instanceof CallViewModel.CallState.Connecting)) {
            return 2;
        }
        return -2;
    }
}
