package org.torravik.ui.connect

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.torravik.R
import org.torravik.ui.iosScrollPadding

/**
 * Static information page — logo, name, build info, copyright and the
 * privacy-policy link.
 */
@Composable
fun AboutScreen(onPrivacyPolicy: () -> Unit = {}) {
    // Force dark status-bar icons while this screen is up — its background is
    // always light (it doesn't follow dark mode). Restores the previous appearance
    // when the screen leaves.
    val view = LocalView.current
    // Keyed on Unit, so the appearance is set once on entering composition, not again on
    // recomposition.
    DisposableEffect(Unit) {
        // When the view's context is not an Activity, window and controller are null and every
        // step below is skipped.
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val wasLight = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = true
        onDispose {
            // Restores only when a value was captured. If the context was not an Activity,
            // wasLight is null and the status bar is never touched.
            wasLight?.let { controller.isAppearanceLightStatusBars = it }
        }
    }
    // Pin the default text colour too, so text without an explicit colour doesn't
    // follow the theme on the always-light background.
    CompositionLocalProvider(LocalContentColor provides AboutContentColor) {
    // The background comes before both paddings, so it also fills the inset area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Force a light surface regardless of the M3 theme. Bg replaces the
            // scaffold's theme surface, so explicit text colours below are needed to
            // stay legible in dark mode.
            .background(AboutBackgroundColor)
            .padding(iosScrollPadding())
            .padding(20.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No content description, since the name is shown as text just below.
            Image(
                painter = painterResource(R.drawable.torravik_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(16.dp)),
            )
            Spacer(Modifier.height(8.dp))
            Text("torravik.org", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(24.dp))

        Text(
            "BUILD",
            fontSize = 13.sp,
            color = AboutSecondaryContentColor,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // The test tags identify each value text. Renaming one changes what UI tests can find.
        AboutRow("Version", "1.5.2", "about.version")
        AboutRow("Build", "29844372", "about.build")
        AboutRow("Commit", "31173731", "about.commit")
        AboutRow("Built", "2026-09-29 06:12:11 UTC", "about.buildDate")

        // Push the legal links to the bottom of the screen rather than leaving a large
        // dead gap between the build info and the footer.
        Spacer(Modifier.weight(1f))

        Text(
            "© ${currentYear()} torravik.org. All rights reserved.",
            style = MaterialTheme.typography.bodySmall,
            color = AboutSecondaryContentColor,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // Padding comes before clickable, so the 6 dp gap above the link is not part of the tap
        // area.
        Text(
            "Privacy Policy",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF007AFF),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .clickable(onClick = onPrivacyPolicy)
                .testTag("about.privacyPolicy"),
        )
    }
    }
}

@Composable
private fun AboutRow(label: String, value: String, tag: String) {
    // SpaceBetween pins the label to the start and the value to the end. Top alignment keeps their
    // first lines level if the value wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, fontSize = 17.sp)
        Text(value, fontSize = 17.sp, color = AboutSecondaryContentColor, modifier = Modifier.testTag(tag))
    }
    // A divider follows every row, including the last.
    HorizontalDivider()
}

/**
 * Formats the year in UTC rather than the device zone, and "yyyy" is the calendar year, not the
 * week-based "YYYY". At 23:30 on 31 December in UTC-5 it is already 04:30 UTC on 1 January, so the
 * next year is shown.
 */
private fun currentYear(): Int =
    DateTimeFormatter.ofPattern("yyyy")
        .withZone(ZoneOffset.UTC)
        .format(Instant.now())
        .toInt()

/** Fixed light background of the about screen. */
val AboutBackgroundColor = Color(0xFFFCF6F0)
val AboutContentColor = Color(0xFF2B2118)
private val AboutSecondaryContentColor = Color(0xFF6B6258)
