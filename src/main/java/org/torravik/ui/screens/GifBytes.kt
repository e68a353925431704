package org.torravik.ui.screens

import org.torravik.profile.AvatarEncoding

/** Encodes a picked GIF for storage. */
internal fun gifBytes(bytes: ByteArray): ByteArray? = AvatarEncoding.gif(bytes)
