/*
 * Hosts the profile screen's bottom sheet and the colour chooser shown inside it. ProfileSheet
 * wraps any content in a default ModalBottomSheet with space below it. ColorPalette lays out
 * ProfileDraft.PALETTE as tappable circles, marks the one equal to selected with a check, and
 * reports taps through onPick without keeping any state.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.profile.ProfileDraft
import org.torravik.ui.icons.TorravikIcons

/** Bottom sheet that shows [content] with some space below it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Uses the library defaults for sheet state, shape, scrim and drag handle, unlike the styled
    // private wrapper beside PeerSearchRow.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Box(Modifier.padding(bottom = 16.dp)) { content() }
    }
}

/**
 * selected comes from the caller and a tap only calls onPick, so the check moves only after the
 * caller passes the new value back.
 */
@Composable
internal fun ColorPalette(selected: String?, onPick: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Choose Color", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Four swatches per row; a palette whose size is not a multiple of four leaves a shorter
        // last row, e.g. 10 entries give rows of 4, 4 and 2.
        ProfileDraft.PALETTE.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // onPick receives the raw palette string, even when it fell back to gray.
                row.forEach { hex ->
                    // Unparseable palette entries fall back to gray.
                    val color = hexColor(hex) ?: Color.Gray
                    // Clipping comes before background and clickable so both the fill and the
                    // touch area are circular.
                    Box(
                        modifier = Modifier.size(44.dp).clip(CircleShape).background(color)
                            .clickable { onPick(hex) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Selection is an exact string match, so a selected value with different
                        // letter case or absent from the palette marks no swatch.
                        if (hex == selected) {
                            // The white check is centred at 20dp inside the 44dp swatch.
                            Icon(TorravikIcons.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                        }
                    }
                }
            }
        }
    }
}
