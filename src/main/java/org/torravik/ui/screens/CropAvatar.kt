package org.torravik.ui.screens

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.torravik.profile.AvatarEncoding
import org.torravik.profile.ProfileDraft

/** Crops [bitmap] to the square at [left],[top] with side [side] and stores the encoded result in the draft. */
internal suspend fun cropAvatar(
    draft: ProfileDraft,
    bitmap: Bitmap,
    left: Float,
    top: Float,
    side: Float,
    onDraftChange: (ProfileDraft) -> Unit,
) {
    // Cropping runs on Dispatchers.Default, off the caller's thread.
    val cropped = withContext(Dispatchers.Default) {
        AvatarEncoding.cropped(bitmap, left, top, side)
    }
    // Image, color and emoji avatars exclude one another, so the new crop clears the other two.
    onDraftChange(draft.copy(avatar = cropped, avatarColor = null, avatarEmoji = null))
}
