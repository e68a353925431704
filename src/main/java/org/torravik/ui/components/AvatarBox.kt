package org.torravik.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.torravik.profile.ProfileDraft
import org.torravik.profile.ProfileStore
import org.torravik.ui.screens.hexColor

/** Circular tinted background containing the initial, or "@" when there is none. */
@Composable
fun AvatarBox(
    initial: Char?,
    size: Int = 44,
    color: Color = Color.Blue,
    alpha: Float = .2f,
    fontSize: TextUnit = 18.sp,
) = Box(
    Modifier.size(size.dp).background(color.copy(alpha), CircleShape),
    contentAlignment = Alignment.Center,
) {
    Text(initial?.toString() ?: "@", color = color, fontSize = fontSize, fontWeight = FontWeight.Bold)
}

/** Avatar for a contact: a green [AvatarBox]. */
@Composable
fun ContactAvatar(initial: Char?) =
    AvatarBox(initial = initial, color = Color.Green, alpha = .2f, fontSize = 18.sp)

/**
 * Avatar for a chat peer: the decoded [photo] if there is one, otherwise the [peer]'s own
 * avatar (an animated image, or its emoji / initial on its chosen color), otherwise the
 * initial on the tinted background.
 */
@Composable
fun PeerAvatar(
    initial: String,
    tint: Color,
    photo: ByteArray?,
    size: Dp,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    peer: ProfileDraft? = null,
    tintAlpha: Float = .2f,
) {
    // Keyed on the array reference, since arrays compare by identity: a new array with the same
    // bytes restarts the decode, and the previous bitmap stays until it finishes.
    val bmp by produceState<Bitmap?>(null, photo) {
        // Decode off the main thread; an empty or undecodable photo yields null.
        value = photo?.takeIf { it.isNotEmpty() }?.let {
            withContext(Dispatchers.Default) {
                runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
            }
        }
    }
    // Copied to a local so the delegated state value can be smart-cast to non-null in the branch
    // below.
    val current = bmp
    val animatedRef = peer?.avatar
    val animatedColor = peer?.avatarColor?.let { hexColor(it) }
    Box(modifier.size(size).clip(CircleShape), contentAlignment = Alignment.Center) {
        when {
            current != null -> Image(
                current.asImageBitmap(), null,
                Modifier.size(size), contentScale = ContentScale.Crop,
            )
            // Only a null photo lets the peer's own avatar show; a photo that is still decoding or
            // failed to decode falls through to the tinted initial instead.
            photo == null && animatedRef != null -> AnimatedImage(
                animatedRef, Modifier.size(size),
            )
            photo == null && animatedColor != null -> Box(
                Modifier.size(size).background(animatedColor),
                contentAlignment = Alignment.Center,
            ) {
                // An emoji is sized from the box rather than from fontSize, e.g. a 40.dp box gives
                // a 22.sp emoji.
                peer?.avatarEmoji?.let { Text(it, fontSize = (size.value * .55f).sp) }
                    ?: Text(
                        initial, color = Color.White,
                        fontSize = fontSize, fontWeight = FontWeight.SemiBold,
                    )
            }
            else -> Box(
                Modifier.size(size).background(tint.copy(alpha = tintAlpha)),
                contentAlignment = Alignment.Center,
            ) {
                Text(initial, color = tint, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Avatar for a chat peer looked up by [torravikId]: asks the [store] to load the peer and
 * draws it with the cached profile, if any.
 */
@Composable
fun PeerAvatar(
    torravikId: String,
    store: ProfileStore?,
    initial: String,
    tint: Color,
    photo: ByteArray?,
    size: Dp,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    // Forwarded to ProfileStore.loadPeer.
    explicit: Boolean = false,
    tintAlpha: Float = .2f,
) {
    // Reloads only when the store or id changes; changing explicit alone does not trigger another
    // load.
    LaunchedEffect(store, torravikId) { store?.loadPeer(torravikId, explicit) }
    val draft = store?.peers?.get(torravikId)
    // Draft is null until the store has cached this peer, so the photo or tinted initial shows
    // meanwhile.
    PeerAvatar(initial, tint, photo, size, fontSize, modifier, draft, tintAlpha)
}
