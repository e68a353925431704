/*
 * Shows a small tappable icon for a ProfileVisibility value and a menu for changing it.
 * VisibilityMenu keeps only a local expanded flag. The selected value belongs to the caller and
 * comes back through onChange, so the icon changes only when the caller passes a new visibility.
 * visibilityIcon maps each value to an icon and serves both the button and the menu rows.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.torravik.profile.ProfileVisibility
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosMenuItem
import org.torravik.ui.components.IosMenu
import org.torravik.ui.icons.TorravikIcons

// Icon button that opens a menu of visibility options; the current option is marked with a check.
@Composable
internal fun VisibilityMenu(
    visibility: ProfileVisibility,
    options: List<ProfileVisibility> = ProfileVisibility.entries,
    onChange: (ProfileVisibility) -> Unit,
) {
    // remember keeps this flag across recompositions, and it starts closed.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The 28dp square centers the 20dp icon, so the tap area is larger than the glyph.
        Box(
            modifier = Modifier
                .width(28.dp)
                .height(28.dp)
                .clickable { expanded = true },
            contentAlignment = Alignment.Center,
        ) {
            // ONLY_ME is tinted grey and the other values blue.
            Icon(
                imageVector = visibilityIcon(visibility),
                contentDescription = "Visible to ${visibility.title}",
                modifier = Modifier.size(20.dp),
                tint = if (visibility == ProfileVisibility.ONLY_ME) IosColors.secondaryLabel else IosColors.blue,
            )
        }
        // The menu exists only while expanded, and onDismiss clears the flag.
        if (expanded) {
            // If CONTACTS is current, its row shows Check while the EVERYONE row keeps Globe.
            IosMenu(
                items = options.map { opt ->
                    IosMenuItem(
                        title = opt.title,
                        icon = if (opt == visibility) TorravikIcons.Check else visibilityIcon(opt),
                        onClick = { onChange(opt) },
                    )
                },
                onDismiss = { expanded = false },
            )
        }
    }
}

/**
 * This when has no else branch, so a new ProfileVisibility entry must be mapped here before the
 * code compiles.
 */
@Composable
internal fun visibilityIcon(v: ProfileVisibility): ImageVector = when (v) {
    ProfileVisibility.EVERYONE -> TorravikIcons.Globe
    ProfileVisibility.CONTACTS -> TorravikIcons.People
    ProfileVisibility.ONLY_ME -> TorravikIcons.LockFill
}
