/*
 * Provides the iOS-style search pieces for a screen: a snap behaviour for a search row scrolled
 * partly out of view, a "No Results" placeholder and a capsule search field with clear and Cancel
 * buttons. The snap effect only reads and scrolls the given LazyListState. The field holds no
 * state of its own: the caller owns the query and the active flag and passes both back in, and the
 * field reports changes through the two callbacks.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import org.torravik.ui.keepsKeyboard
import org.torravik.ui.IosColors
import org.torravik.ui.icons.TorravikIcons

@Composable
fun IosSnapSearchBar(listState: LazyListState) {
    // Keyed on listState, so the collector restarts only when a different list state is passed in.
    LaunchedEffect(listState) {
        // Emits each time scrolling starts or stops, and the code below acts only on a stop. The
        // snap's own animateScrollToItem also counts as a scroll, but once it ends the offset is 0
        // or the first item is 1, so it does not snap again.
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            if (scrolling) return@collect
            if (listState.firstVisibleItemIndex != 0) return@collect
            // The offset read next belongs to item 0, so comparing it with this item's size only
            // makes sense when the item keyed "search" is the first item in the list.
            val search = listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == "search" } ?: return@collect
            val scrolledBy = listState.firstVisibleItemScrollOffset
            val full = search.size
            // Settles a search row that is only partly hidden. With a full height of 100 px, an
            // offset of 30 snaps back to item 0 and shows the row. An offset of 70 snaps to item 1
            // and hides it. Offsets of 0 or 100 or more cause no scroll.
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
        // The icon has no content description, so only the two texts are announced.
        Icon(TorravikIcons.Search, null, modifier = Modifier.size(48.dp), tint = IosColors.gray)
        Text("No Results", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(description, color = IosColors.gray, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

/**
 * iOS search field: a grey capsule with a magnifier, the [placeholder] while empty and a clear
 * button while not. Focusing it makes it active ([onActiveChange] with true) and shows "Cancel"
 * beside it; Cancel empties the query, drops the focus and makes it inactive again.
 */
@Composable
fun IosSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    isActive: Boolean,
    onActiveChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    // Both themes use the same grey, and only its alpha differs, so the dark fill is more opaque.
    val fill = if (isSystemInDarkTheme()) Color(0x3D767680) else Color(0x1F767680)
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes weight 1f so the capsule gets whatever width the Cancel text leaves free.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(fill)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(TorravikIcons.Search, null, modifier = Modifier.size(18.dp), tint = IosColors.gray)
            // Focus only ever turns the field active, and only when it is not active already, so
            // focus changes do not call onActiveChange(true) again.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .keepsKeyboard()
                    .onFocusChanged { if (it.isFocused && !isActive) onActiveChange(true) },
                singleLine = true,
                textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp),
                cursorBrush = SolidColor(IosColors.blue),
                decorationBox = { field ->
                    Box {
                        // The placeholder sits in the same Box beneath the field, so the cursor is
                        // drawn over it until text is typed.
                        if (query.isEmpty()) Text(placeholder, color = IosColors.gray, fontSize = 17.sp)
                        field()
                    }
                },
            )
            // Clearing empties only the query and keeps focus and the active state, unlike Cancel.
            if (query.isNotEmpty()) {
                Icon(
                    TorravikIcons.Cancel,
                    contentDescription = "Clear",
                    modifier = Modifier.size(18.dp).clickable { onQueryChange("") },
                    tint = IosColors.gray,
                )
            }
        }
        if (isActive) {
            Text(
                "Cancel",
                modifier = Modifier
                    .clickable {
                        // Focus changes never report inactive, so the explicit
                        // onActiveChange(false) after clearFocus is what hides Cancel again.
                        onQueryChange("")
                        focusManager.clearFocus()
                        onActiveChange(false)
                    }
                    .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                color = IosColors.blue,
                fontSize = 17.sp,
            )
        }
    }
}
