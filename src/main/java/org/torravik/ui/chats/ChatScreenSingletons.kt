/*
 * Keeps composable lambdas as fields of one object, so each is created once and every caller gets
 * the same instance. It also draws two circular badges that those lambdas wrap.
 * PersonCircleBadgePlus and TrashCircle both pass their icon to CircleGlyph, which draws the icon
 * in the tint over a faint disc of that same tint.
 */
package org.torravik.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.ui.icons.TorravikIcons

/**
 * Stable @Composable lambda singletons used by the chat screen.
 */
internal object ChatScreenSingletons {
    /**
     * Each Color argument goes straight through as the tint, so one shared lambda can serve any
     * colour.
     */
    val personCircleBadgePlusLambda: @Composable (Color) -> Unit = { PersonCircleBadgePlus(it) }
    val trashCircleLambda: @Composable (Color) -> Unit = { TrashCircle(it) }
    /**
     * The RowScope receiver fits these into button content slots that expect row content; each one
     * only draws its label at 13 sp.
     */
    val cancelButtonLambda: @Composable RowScope.() -> Unit = { Text("Cancel", fontSize = 13.sp) }
    val downloadButtonLambda: @Composable RowScope.() -> Unit =
        { Text("Download", fontSize = 13.sp) }
    val openButtonLambda: @Composable RowScope.() -> Unit = { Text("Open", fontSize = 13.sp) }
}

/** Add-person glyph on a light circle of [tint]. */
@Composable
internal fun PersonCircleBadgePlus(tint: Color) = CircleGlyph(TorravikIcons.PersonAdd, tint)

/** Trash glyph on a light circle of [tint]. */
@Composable
internal fun TrashCircle(tint: Color) = CircleGlyph(TorravikIcons.Delete, tint)

/**
 * The 28 dp disc uses the tint at 15% alpha, while the 16 dp icon keeps full alpha and is centred,
 * leaving 6 dp on each side.
 */
@Composable
private fun CircleGlyph(icon: ImageVector, tint: Color) =
    Box(Modifier.size(28.dp).background(tint.copy(alpha = .15f), CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
    }
