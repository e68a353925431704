/*
 * Extracts a link's token query parameter, or returns null when parsing fails.
 */
package org.torravik.identity

import android.net.Uri

fun confirmationToken(input: String): String? = try {
    Uri.parse(input.trim()).getQueryParameter("token")
} catch (_: Throwable) { null }
