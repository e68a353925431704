/*
 * Applies avatar and phone edits to a ProfileDraft without changing it in place. Each helper
 * builds a copy and sends it through updateDraft, so the caller receives draft.cleaned() and
 * stores it through onDraftChange. Picked image bytes go to setAvatar, which encodes a GIF
 * directly or decodes a bitmap on Dispatchers.Default and hands it to cropping to open the
 * cropper. cropConfirmed then closes the cropper and finishes the work through cropAvatar. The
 * colour and emoji sections call their close callbacks only after the draft update.
 */
package org.torravik.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.torravik.profile.AvatarEncoding
import org.torravik.profile.ProfileDraft
import org.torravik.ui.IosColors
import org.torravik.ui.icons.TorravikIcons

/** Emits the edited draft in its cleaned form. */
internal fun updateDraft(onDraftChange: (ProfileDraft) -> Unit, draft: ProfileDraft) {
    // The GIF, phone, colour and emoji paths all go through here, so cleaned() runs before the
    // caller sees any of those changes.
    onDraftChange(draft.cleaned())
}

/**
 * Returns the launched Job, so the caller can wait for the decoding or encoding, or cancel it.
 */
internal fun setAvatar(
    scope: CoroutineScope,
    draft: ProfileDraft,
    cropping: (Bitmap?) -> Unit,
    onDraftChange: (ProfileDraft) -> Unit,
    bytes: ByteArray,
): Job = scope.launch {
        if (AvatarEncoding.isGif(bytes)) {
            // GIFs skip the cropper and are encoded whole. A null result leaves the draft
            // unchanged.
            val encoded = withContext(Dispatchers.Default) { gifBytes(bytes) } ?: return@launch
            // Image, color and emoji avatars exclude one another, so setting one clears the other
            // two.
            updateDraft(onDraftChange, draft.copy(avatar = encoded, avatarColor = null, avatarEmoji = null))
        } else {
            // Other images go to the cropper first
            val bitmap = withContext(Dispatchers.Default) { workingBitmap(bytes) }
            // A non-null bitmap here opens the cropper. cropConfirmed clears it to close the
            // cropper.
            cropping(bitmap)
        }
    }

@Composable
internal fun phoneRow(onDraftChange: (ProfileDraft) -> Unit, draft: ProfileDraft, index: Int) {
    // The phone field takes all the width the delete icon leaves.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            FieldRow(
                "Phone",
                draft.phones[index],
                KeyboardType.Phone,
            ) {
                // The list is copied because the draft is replaced, not changed in place. The
                // index must be within phones.
                val updated = draft.phones.toMutableList()
                updated[index] = it
                updateDraft(onDraftChange, draft.copy(phones = updated))
            }
        }
        // The icon sits outside the field's Box, so tapping it removes the entry without focusing
        // the text field.
        Icon(
            TorravikIcons.DeleteOutlined, contentDescription = "Remove",
            modifier = Modifier
                .padding(end = 16.dp)
                .size(22.dp)
                .clickable {
                    val updated = draft.phones.toMutableList()
                    // Removing shifts later phones down by one, so row indices refer to the
                    // updated list.
                    updated.removeAt(index)
                    updateDraft(onDraftChange, draft.copy(phones = updated))
                },
            tint = IosColors.red,
        )
    }
}

/** Closes the cropper and applies the confirmed crop in the background. */
internal fun cropConfirmed(
    scope: CoroutineScope,
    cropping: (Bitmap?) -> Unit,
    draft: ProfileDraft,
    bitmap: Bitmap,
    left: Float, top: Float, side: Float,
    onDraftChange: (ProfileDraft) -> Unit,
) {
    // The cropper closes at once, before the crop finishes in the background.
    cropping(null)
    // This job is not returned, unlike the one from setAvatar.
    scope.launch { cropAvatar(draft, bitmap, left, top, side, onDraftChange) }
}

@Composable
internal fun colorPaletteSection(
    draft: ProfileDraft,
    onDraftChange: (ProfileDraft) -> Unit,
    colorPickerOpen: (Boolean) -> Unit,
) {
    // A palette color clears the image and emoji, then closes the picker.
    ColorPalette(draft.avatarColor) { hex ->
        updateDraft(onDraftChange, draft.copy(avatar = null, avatarColor = hex, avatarEmoji = null))
        // The picker closes only after the update is sent, so the draft the caller receives
        // already has the new colour.
        colorPickerOpen(false)
    }
}

@Composable
internal fun emojiSection(
    name: String,
    draft: ProfileDraft,
    onDraftChange: (ProfileDraft) -> Unit,
    emojiPickerOpen: (Boolean) -> Unit,
) {
    // The picked emoji brings its own background color, which replaces any image.
    EmojiAvatarPicker(name, draft) { emoji, color ->
        updateDraft(onDraftChange, draft.copy(avatar = null, avatarColor = color, avatarEmoji = emoji))
        emojiPickerOpen(false)
    }
}
