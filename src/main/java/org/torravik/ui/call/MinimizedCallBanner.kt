/*
 * Draws a rounded, bordered, translucent row below the status bar with a phone icon, the call
 * title over a fixed hint, and an expand icon at the trailing edge. A tap anywhere inside the
 * rounded shape calls onExpand.
 */
package org.torravik.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.ui.IosColors
import org.torravik.ui.icons.TorravikIcons

// Banner docked under the status bar while the call UI is minimized.
// Tapping it invokes onExpand to return to the call.
@Composable
fun MinimizedCallBanner(title: String, onExpand: () -> Unit) {
    // One shape instance is shared by clip and border, so the background, the press ripple and the
    // outline all follow the same 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. The padding before clip and clickable is an outer margin that
    // does not respond to taps. The padding after clickable sits inside the rounded touch area, so
    // the whole inset reacts to a tap.
    Row(
        modifier = Modifier
            .statusBarsPadding()
            .padding(horizontal = 12.dp)
            .padding(top = 8.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Color(0xCC2C2C2E))
            .border(1.dp, Color.White.copy(alpha = 0.15f), shape)
            .clickable(onClick = onExpand)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("call.minimized.banner"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description marks the phone icon as decorative, so screen readers skip it.
        Icon(TorravikIcons.Phone, contentDescription = null, tint = IosColors.green)
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Tap to return to call",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 11.sp,
            )
        }
        // weight(1f) takes all leftover width in the Row, pushing the expand icon to the trailing
        // edge however short the title is.
        Spacer(Modifier.weight(1f))
        Icon(
            TorravikIcons.OpenInFull,
            contentDescription = "Return to call",
            modifier = Modifier.size(14.dp),
            tint = Color.White.copy(alpha = 0.9f),
        )
    }
}
