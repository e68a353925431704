/*
 * Shows a scrollable privacy settings page holding one grouped section with a single read-receipts
 * switch row. The switch shows vm.readReceiptsEnabled and sends each toggle to vm.setReadReceipts
 * together with the current Android context. One scroll state is created here and is shared by
 * TrackScroll, the scroll indicator and verticalScroll, so all three follow the same position.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.TorravikAppViewModel
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.LocalTopBarInset
import org.torravik.ui.TrackScroll
import org.torravik.ui.iosScrollPadding
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.IosSwitch
import org.torravik.ui.components.iosScrollIndicator

@Composable
fun PrivacySettingsScreen(vm: TorravikAppViewModel) {
    val ctx = LocalContext.current
    // TrackScroll gets the same state object that the Column scrolls with, so it sees the page's
    // actual offset.
    val sState = rememberScrollState(); TrackScroll(sState)
    // The paddings come after verticalScroll in the chain, so they pad the scrolled content rather
    // than shrink the viewport.
    Column(
        Modifier.fillMaxSize().iosScrollIndicator(sState, LocalTopBarInset.current, LocalBottomBarInset.current).verticalScroll(sState).padding(iosScrollPadding())
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        IosGroupedSection(
            footer = "When off, people will not see when you have read their messages, and you will not see theirs.",
            rows = listOf<@Composable () -> Unit>({
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp)
                        .padding(start = 20.dp, end = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Read Receipts", fontSize = 17.sp)
                    // The weighted spacer takes all leftover width, pushing the switch to the end
                    // edge.
                    Spacer(Modifier.weight(1f))
                    IosSwitch(
                        vm.readReceiptsEnabled,
                        remember(vm, ctx) { { v: Boolean -> vm.setReadReceipts(ctx, v) } },
                        Modifier.testTag("privacy.readReceipts"),
                    )
                }
            }),
        )
    }
}
