package org.torravik.ui.screens

import android.graphics.Bitmap
import org.torravik.profile.AvatarEncoding

/** Decodes a picked image to a working bitmap for the crop preview. */
internal fun workingBitmap(bytes: ByteArray): Bitmap? = AvatarEncoding.working(bytes)
