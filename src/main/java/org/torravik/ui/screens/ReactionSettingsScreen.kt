/*
 * Shows the reaction choices and saves the tapped one to SettingsRepository.defaultReaction,
 * mirroring it in the local state current so the checkmark moves at once. The rows come from
 * MessageReactions.QUICK, with the current value appended when it falls outside that list, and are
 * followed by one row that opens ReactionEmojiSheet. A row tap and a sheet pick both write the
 * repository first and then current, so any new way of choosing must update both.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.data.MessageReactions
import org.torravik.data.SettingsRepository
import org.torravik.ui.LocalTopBarInset
import org.torravik.ui.IosColors
import org.torravik.ui.chats.ReactionEmojiSheet
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.icons.TorravikIcons

/**
 * The "Default Reaction" settings page: one row per quick reaction, plus the
 * current choice when it is not among them, and "Other Emoji…" opens the full
 * picker. Tapping a row saves it as the default reaction.
 */
@Composable
fun ReactionSettingsScreen() {
    val context = LocalContext.current
    val repo = SettingsRepository(context)
    // remember reads repo.defaultReaction only on first composition, so a change made elsewhere
    // while this screen stays composed does not reach current.
    var current by remember { mutableStateOf(repo.defaultReaction) }
    var showSheet by remember { mutableStateOf(false) }

    // When current is not in QUICK, for example an emoji picked from the sheet, it is appended as
    // the last tile so the selection still has a row with a check. With N quick reactions there
    // are N or N+1 tiles.
    val tiles = if (MessageReactions.QUICK.contains(current)) MessageReactions.QUICK
    else MessageReactions.QUICK + current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = LocalTopBarInset.current),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Small gap below the top bar.
        Spacer(Modifier.height(20.dp))
        // Each tile becomes its own composable row, and the "Other Emoji…" entry is appended after
        // them, so it is always the last row.
        IosGroupedSection(
            header = "Default Reaction",
            footer = "A double tap on a message puts this reaction; a second double tap takes it back.",
            rows = tiles.map<String, @Composable () -> Unit> { emoji ->
                {
                    // clickable comes before padding, so the padded area is tappable too. Setting
                    // current recomposes the screen, which recomputes tiles and the check.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickable { repo.defaultReaction = emoji; current = emoji }
                            .padding(horizontal = 20.dp)
                            .testTag("reactions.default.$emoji"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) fills the free width, pushing the check icon to the row's
                        // end.
                        Text(emoji, fontSize = 22.sp, modifier = Modifier.weight(1f))
                        if (emoji == current) {
                            Icon(
                                TorravikIcons.Check, contentDescription = "Selected",
                                tint = IosColors.blue, modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
            } + listOf<@Composable () -> Unit> {
                // This row only opens the sheet and does not change the saved reaction by itself.
                Text(
                    "Other Emoji…",
                    color = IosColors.blue, fontSize = 17.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable { showSheet = true }
                        .padding(horizontal = 20.dp, vertical = 11.dp)
                        .testTag("reactions.default.other"),
                )
            },
        )
    }

    // onPick does not reset showSheet, so the sheet stays composed until its onDismiss callback
    // runs.
    if (showSheet) {
        ReactionEmojiSheet(
            onPick = { emoji -> repo.defaultReaction = emoji; current = emoji },
            onDismiss = { showSheet = false },
        )
    }
}
