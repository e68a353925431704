package org.torravik.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.ui.IosColors
import org.torravik.ui.icons.TorravikIcons

/**
 * Once scrolling stops, snaps the search row fully shown or fully hidden so it never rests
 * half-visible.
 */
@Composable
fun IosSnapSearchBar(listState: LazyListState) {
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            if (scrolling) return@collect
            // Only the first item's offset is measured, so act only while item 0 is partly
            // scrolled off.
            if (listState.firstVisibleItemIndex != 0) return@collect
            val search = listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == "search" } ?: return@collect
            val scrolledBy = listState.firstVisibleItemScrollOffset
            val full = search.size
            // Offsets 0 and full are already settled. With size 56, offset 20 snaps back to item 0
            // and offset 30 advances to item 1.
            if (scrolledBy in 1 until full) {
                if (scrolledBy < full / 2) listState.animateScrollToItem(0)
                else listState.animateScrollToItem(1)
            }
        }
    }
}

@Composable
fun IosNoResults(description: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 32.dp, top = 120.dp, end = 32.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(TorravikIcons.search, null, modifier = Modifier.size(48.dp), tint = IosColors.gray)
        Text("No Results", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(description, color = IosColors.gray, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}
