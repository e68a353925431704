package com.torravik.sdk

/**
 * Dial parameters for the identity service; each IdentityService request dials with these.
 * [timeoutMs] is the default per request, which submitEmail raises to 75 000 ms.
 */
data class IdentityConnection(
    val addr: String,
    val insecure: Boolean,
    val mode: String = "ws",
    val timeoutMs: Long = 30_000L,
)
