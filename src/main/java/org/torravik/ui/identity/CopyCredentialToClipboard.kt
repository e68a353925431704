package org.torravik.ui.identity

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/**
 * Copies a credential to the system clipboard as plain text under the given [label].
 */
suspend fun copyCredentialToClipboard(
    clipboard: Clipboard,
    label: String,
    value: String,
) {
    // The label describes the clip to the system; only value is what a paste inserts.
    val clip = ClipData.newPlainText(label, value)
    clipboard.setClipEntry(ClipEntry(clip))
}
