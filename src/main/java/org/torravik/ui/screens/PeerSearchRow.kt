/*
 * Provides peer search rows and shared avatar helpers. PeerSearchRow reads a peer's cached
 * ProfileDraft from ProfileStore.peers while a launched effect asks the store to load it.
 * profileInitials and hexColor turn draft data into the text and colour that ProfileAvatar draws,
 * and a private wrapper styles a modal bottom sheet.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.profile.ProfileDraft
import org.torravik.profile.ProfileStore
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosSheetBackground

/** A row showing a peer's profile (display name and avatar, loaded via [store]).
 *  [trailing] is optional text shown at the end of the row. */
@Composable
fun PeerSearchRow(username: String, store: ProfileStore?, trailing: String? = null) {
    // Loading restarts whenever store or username changes, and a null store never loads.
    LaunchedEffect(store, username) { store?.loadPeer(username) }
    // An empty draft is used until the peer loads, so the row shows the username meanwhile.
    val draft = store?.peers?.get(username) ?: ProfileDraft()
    // weight(1f) gives the text column all the width the avatar and trailing text leave, which
    // pushes trailing to the row's end.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // When the draft has no names, the initials come from the username, e.g. "bob" shows "B".
        ProfileAvatar(username, draft, 36.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // maxLines = 1 keeps a long name from adding height to the row.
            Text(draft.displayName ?: username, fontSize = 17.sp, maxLines = 1)
            // The username appears as a subtitle only when it is not already the title.
            if (draft.displayName != null) Text(username, color = IosColors.gray, fontSize = 12.sp, maxLines = 1)
        }
        if (trailing != null) Text(trailing, color = IosColors.blue, fontSize = 12.sp)
    }
}

/**
 * The first character of each name is taken and an empty name is skipped, so a given name "ann"
 * with no family name gives "A".
 */
internal fun profileInitials(torravikId: String, draft: ProfileDraft): String {
    val initials = listOfNotNull(draft.givenName.value.firstOrNull(), draft.familyName.value.firstOrNull())
    // If both names are blank, the first character of torravikId is used instead. For example, "ann"
    // and "lee" give "AL", while no names and "xyz" give "X".
    return (if (initials.isEmpty()) torravikId.take(1) else initials.joinToString("")).uppercase()
}

/** Parse "#RRGGBB" into a Compose colour; returns null for any other value. */
fun hexColor(hex: String): Color? {
    // Anything other than exactly seven characters starting with '#' returns null, so "#36C" and
    // "#FF3366CC" both give null.
    if (hex.length != 7 || hex[0] != '#') return null
    // Six hex digits never exceed 0xFFFFFF, so the value fits in an Int.
    val rgb = hex.drop(1).toIntOrNull(16) ?: return null
    // The alpha byte is always forced to opaque. For example, "#3366CC" parses to 0x3366CC, and
    // OR-ing in 0xFF000000 gives 0xFF3366CC.
    return Color(0xFF000000L or rgb.toLong())
}

/** iOS-style bottom sheet wrapper used by the profile screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet fully instead of stopping at half height, and the
    // transparent scrim leaves the screen behind it undimmed.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
        containerColor = IosSheetBackground,
        scrimColor = Color.Transparent,
        dragHandle = null,
        content = content,
    )
}
