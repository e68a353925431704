/*
 * Turns an incoming share intent into a SharePayload of stream URIs plus optional text, returning
 * null for other actions or when nothing usable arrived.
 */
package org.torravik.share

import android.content.Intent
import android.net.Uri

/**
 * What came in from the share sheet. Either side may be empty, but not both.
 */
data class SharePayload(val uris: List<Uri>, val text: String?) {
    companion object {
        fun fromIntent(intent: Intent?): SharePayload? {
            return when (intent?.action) {
                Intent.ACTION_SEND -> {
                    val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                    // Blank text counts as absent, so whitespace-only EXTRA_TEXT without a stream
                    // yields null.
                    val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
                    if (uri != null || text != null) SharePayload(listOfNotNull(uri), text) else null
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                    // A missing stream list becomes empty, so text alone still produces a payload.
                    val uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                        ?: emptyList()
                    val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
                    if (uris.isNotEmpty() || text != null) SharePayload(uris, text) else null
                }
                else -> null
            }
        }
    }
}
