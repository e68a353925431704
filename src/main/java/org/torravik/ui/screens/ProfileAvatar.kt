/*
 * Chooses one of three avatar renderings from a ProfileDraft: the picture through AnimatedImage,
 * or a flat or gray-gradient circle with the emoji or the profileInitials text on top. The colour
 * goes through hexColor, so only "#RRGGBB" values give a flat fill. Every size inside scales from
 * the size parameter.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import org.torravik.profile.ProfileDraft
import org.torravik.ui.components.AnimatedImage

// Draws the circular profile avatar: the picture if there is one, otherwise a colored
// or gradient backdrop showing the emoji or the initials.
@Composable
fun ProfileAvatar(
    torravikId: String,
    draft: ProfileDraft,
    size: Dp,
) {
    // Clipping here rounds both the picture and the backdrop to the circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A picture wins over color, emoji and initials; those are drawn only when avatar is null.
        when {
            draft.avatar != null -> {
                // The image is sized to the full box and is cut to a circle by the outer clip.
                AnimatedImage(draft.avatar, modifier = Modifier.size(size))
            }
            else -> {
                // For example, "#3366CC" gives a flat fill, while "blue" or null gives the
                // gradient.
                val colorHex = draft.avatarColor
                // Null when avatarColor is unset, and whenever hexColor yields null; either way
                // the gray gradient below is drawn instead of a flat color.
                val backdropColor = colorHex?.let { hexColor(it) }
                Box(
                    modifier = Modifier
                        .size(size)
                        .then(
                            if (backdropColor != null) {
                                // The flat fill is always fully opaque, because hexColor forces
                                // the alpha byte.
                                Modifier.background(backdropColor)
                            } else {
                                Modifier.background(
                                    Brush.verticalGradient(
                                        listOf(
                                            Color(0xFFA3A3A3),
                                            Color(0xFF7A7A7A),
                                        )
                                    )
                                )
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The emoji keeps the default text colour, while the initials are always drawn
                    // white.
                    if (draft.avatarEmoji != null) {
                        // The size in dp is reused as an sp number, so a 48dp avatar gets a 26.4sp
                        // emoji.
                        Text(
                            text = draft.avatarEmoji,
                            fontSize = (size.value * 0.55f).sp,
                        )
                    } else {
                        // At 0.4 of the size, a 48dp avatar gets 19.2sp initials.
                        Text(
                            text = profileInitials(torravikId, draft),
                            color = Color.White,
                            fontSize = (size.value * 0.4f).sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
