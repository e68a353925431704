package com.torravik.sdk;

/** Placeholder for SDK library resources. */
public final class R {
    private R() {}
}
