/*
 * Renders the reaction controls in Compose: fixed quick-pick emoji rows from
 * MessageReactions.MENU_ROWS, a row of per-emoji count capsules under a message, and a page sheet
 * that hosts the platform emoji picker. None of these composables keeps its own state. Every tap
 * leaves through the lambdas the caller passes in, so the caller decides what a pick, a chip tap
 * or a dismissal does. Test tags built from each emoji string give every cell a stable handle.
 */
package org.torravik.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.emoji2.emojipicker.EmojiPickerView
import org.torravik.data.MessageReactions
import org.torravik.data.ReactionSummary
import org.torravik.profile.ProfileInput
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosPageSheet
import org.torravik.ui.components.IosSheetHeader
import org.torravik.ui.components.iosPlainSheetBackground
import org.torravik.ui.icons.TorravikIcons

// Reaction UI bits: the quick-pick emoji rows, the chip row shown under a
// message, and the full emoji picker sheet.

/** Quick-pick emoji rows, separated by dividers; the last row ends in a "more" cell. */
@Composable
internal fun ReactionRows(
    onPick: (String) -> Unit,
    onMore: () -> Unit,
    separator: Color,
) {
    // Layout follows MENU_ROWS exactly, in row order. A divider goes before every row except the
    // first, so N rows get N-1 dividers (for example, 3 rows get 2 dividers).
    MessageReactions.MENU_ROWS.forEachIndexed { rowIndex, row ->
        if (rowIndex > 0) HorizontalDivider(thickness = 0.5.dp, color = separator)
        Row(
            Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each emoji string is both the displayed text and the value passed to onPick, and it
            // is embedded in the test tag, such as "reactionRow.<emoji>".
            row.forEach { emoji ->
                Text(
                    emoji,
                    modifier = Modifier.clip(CircleShape).clickable { onPick(emoji) }
                        .padding(4.dp).testTag("reactionRow.$emoji"),
                    fontSize = 20.sp,
                )
            }
            // Only the last row gets the "more" cell. It is appended after that row's emoji, so
            // SpaceEvenly spaces it as one more item. If MENU_ROWS is empty, no rows and no cell
            // are drawn.
            if (rowIndex == MessageReactions.MENU_ROWS.lastIndex) {
                Box(
                    Modifier.size(28.dp).clip(CircleShape)
                        .background(IosColors.gray.copy(alpha = 0.25f))
                        .clickable(onClick = onMore).testTag("reactionRow.more"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(TorravikIcons.Add, contentDescription = "More reactions",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
    }
}

/** One row under an incoming/outgoing bubble: capsules, tinted when mine. */
@Composable
internal fun ReactionChips(
    chips: List<ReactionSummary>,
    enabled: Boolean,
    onTap: (String) -> Unit,
) {
    // Returning before any layout means a message with no reactions takes no space under its
    // bubble.
    if (chips.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
        chips.forEach { chip ->
            val bg = if (chip.mine) IosColors.blue else IosColors.gray.copy(alpha = 0.25f)
            // enabled only gates the click, so a disabled chip still draws with the same colors.
            // onTap receives just the emoji string.
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(bg)
                    .clickable(enabled = enabled) { onTap(chip.emoji) }
                    .padding(horizontal = 5.dp, vertical = 2.dp)
                    .testTag("reactionChip.${chip.emoji}"),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(chip.emoji, fontSize = 10.sp)
                // The count is printed unabbreviated through toString, so 1200 shows as "1200".
                Text(chip.count.toString(),
                    color = if (chip.mine) Color.White else MaterialTheme.colorScheme.onBackground,
                    fontSize = 8.sp)
            }
        }
    }
}

/**
 * The full emoji panel for picking an arbitrary reaction — androidx's
 * `EmojiPickerView` inside the iOS page sheet. A pick that is a single
 * emoji is reported and closes the sheet.
 */
@Composable
internal fun ReactionEmojiSheet(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Arguments are passed positionally: the dismiss callback, the background, then the header
    // slot. The header's action is hidden with an empty label and a no-op handler.
    IosPageSheet(
        onDismiss,
        iosPlainSheetBackground,
        { IosSheetHeader("Reaction", onDismiss, "", false, {}, hideAction = true) },
    ) {
        // The factory runs when the view is created, so the listener keeps the onPick and
        // onDismiss from that composition.
        AndroidView(
            factory = { ctx ->
                EmojiPickerView(ctx).apply {
                    // When singleEmoji returns null the pick is dropped and the sheet stays open.
                    // Otherwise its returned string, not the raw pick, is what reaches onPick.
                    setOnEmojiPickedListener { emoji ->
                        ProfileInput.singleEmoji(emoji.emoji)?.let {
                            onPick(it)
                            // onPick runs before onDismiss, so the caller receives the reaction
                            // before it is asked to close the sheet.
                            onDismiss()
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(360.dp),
        )
    }
}
