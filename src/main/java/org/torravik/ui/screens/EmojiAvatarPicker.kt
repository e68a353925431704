/*
 * Lets the user compose an emoji avatar. A live preview, a row of palette swatches and an embedded
 * platform EmojiPickerView all work through two remembered states: the typed emoji and the chosen
 * colour hex. Each recomposition reduces the typed text with ProfileInput.singleEmoji and rebuilds
 * the preview from the result. The Done button passes that reduced emoji and the colour to onDone.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView
import org.torravik.profile.ProfileDraft
import org.torravik.profile.ProfileInput
import org.torravik.ui.IosColors

/**
 * Edits local copies of the draft's emoji and colour; the draft itself is never changed, and the
 * result leaves only through onDone. Both states are remembered without keys, so a later draft
 * passed in does not reseed them.
 */
@Composable
internal fun EmojiAvatarPicker(
    torravikId: String,
    draft: ProfileDraft,
    onDone: (emoji: String, color: String) -> Unit,
) {
    // Emoji picked so far, seeded from the existing avatar.
    val typed = remember { mutableStateOf(draft.avatarEmoji.orEmpty()) }
    // Falls back to the first palette entry, so PALETTE must be non-empty.
    val color = remember { mutableStateOf(draft.avatarColor ?: ProfileDraft.PALETTE[0]) }
    // Reduced to a single emoji for the avatar; null when there is none.
    val emoji = ProfileInput.singleEmoji(typed.value)

    // Children are centred horizontally, so the preview, swatch row and Done pill sit in the
    // middle while the picker view spans the full width.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Built from the reduced emoji rather than the raw text, so the preview shows exactly what
        // Done would commit.
        val previewDraft = ProfileDraft(avatarEmoji = emoji, avatarColor = color.value)
        // torravikId supplies the initials ProfileAvatar falls back to when emoji is null, e.g.
        // before anything is picked for a draft that has no emoji.
        ProfileAvatar(torravikId, previewDraft, 96.dp)

        // All swatches sit in one row with no wrapping, at 30dp each plus 10dp gaps; for example,
        // 8 entries need 8×30 + 7×10 = 310dp.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The selection ring needs an exact string match, so a draft colour in a different
            // letter case, or one outside PALETTE, shows no ring.
            for (hex in ProfileDraft.PALETTE) {
                // A hex that does not parse is drawn gray, but tapping still selects that hex
                // string.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(hexColor(hex) ?: Color.Gray)
                        .then(if (hex == color.value) Modifier.border(2.dp, MaterialTheme.colorScheme.onBackground, CircleShape) else Modifier)
                        .clickable { color.value = hex },
                )
            }
        }

        // Commit the current avatar choice; disabled until there is an emoji.
        val canDone = emoji != null
        // clickable(enabled) already blocks taps without an emoji; the inner null check lets emoji
        // pass to onDone as non-null.
        Text("Done",
            modifier = Modifier.clip(RoundedCornerShape(50))
                .background(if (canDone) IosColors.blue else IosColors.gray.copy(alpha = 0.4f))
                .clickable(enabled = canDone) { if (emoji != null) onDone(emoji, color.value) }
                .padding(horizontal = 20.dp, vertical = 7.dp),
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)

        // Emoji picker grid; a picked emoji replaces the current one.
        AndroidView(
            factory = { ctx ->
                EmojiPickerView(ctx).apply {
                    // Set once in the factory; it writes to remembered state, so it stays valid
                    // across recompositions.
                    setOnEmojiPickedListener { picked -> typed.value = picked.emoji }
                }
            },
            modifier = Modifier.fillMaxWidth().height(300.dp),
        )

    }
}
