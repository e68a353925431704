package org.torravik.ui.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decodes avatar bytes into a Bitmap; null when decoding fails. */
internal fun decodeAvatarBitmap(bytes: ByteArray): Bitmap? =
    runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
