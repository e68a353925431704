/*
 * Shows the chat list tab: a top bar with a new-chat button, a lazy list headed by a search field,
 * and an alert that confirms deleting a chat. On each recomposition ChatsTabScreen reads vm.chats
 * and filters it by the search text. The list body is built as a remembered lambda keyed on the
 * chats, the filtered result, vm and onChatClick. A row's delete callback stores its chat in
 * chatToDelete, which shows IosAlert; confirming calls vm.deleteChat and dismissing clears it. One
 * listState is shared by TrackScroll, IosSnapSearchBar, the scroll indicator and the LazyColumn.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.comparisons.maxOf

import org.torravik.TorravikAppViewModel
import org.torravik.data.model.Chat
import org.torravik.deleteChat
import org.torravik.ui.IosColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.iosBarsSource
import org.torravik.ui.iosTopBarColors
import org.torravik.ui.rememberIosBars
import org.torravik.ui.topBarModifier
import org.torravik.ui.TrackScroll
import org.torravik.ui.components.rememberIosOverscroll
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.components.IosSnapSearchBar
import org.torravik.ui.components.IosSearchField
import org.torravik.ui.components.IosAlert
import org.torravik.ui.components.IosNoResults
import org.torravik.ui.components.ChatListItem
import org.torravik.ui.components.IosEmptyState
import org.torravik.ui.icons.TorravikIcons

@Composable
fun ChatsTabScreen(
    vm: TorravikAppViewModel,
    onNewChat: () -> Unit,
    onChatClick: (Chat) -> Unit,
) {
    // These three states survive recomposition; chatToDelete being non-null is what shows the
    // delete alert at the bottom.
    var search by remember { mutableStateOf("") }
    var searchActive by remember { mutableStateOf(false) }
    var chatToDelete by remember { mutableStateOf<Chat?>(null) }
    // A fresh list is built on each recomposition. The remember below compares its keys with
    // equals, so a list holding the same chats keeps the cached list content.
    val chats = vm.chats.toList()
    // Blank text, including spaces only, shows every chat. Otherwise matching is a
    // case-insensitive substring test on title or peer id, so "ali" matches a title of "Alice".
    val filtered = if (search.isBlank()) chats else chats.filter {
        it.resolvedTitle.contains(search, ignoreCase = true) ||
            it.peerTorravikId.contains(search, ignoreCase = true)
    }
    val bars = rememberIosBars()
    val bottomInset = LocalBottomBarInset.current
    val listState = rememberLazyListState()
    val overscroll = rememberIosOverscroll()
    // The pulledUp flag is passed as a lambda, so TrackScroll reads the current value whenever it
    // calls it.
    TrackScroll(listState, bars) { overscroll.pulledUp }
    IosSnapSearchBar(listState)
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                colors = iosTopBarColors(),
                modifier = bars.topBarModifier(),
                title = { iOSHeader(icon = TorravikIcons.ChatBubble, title = "Torravik") },
                actions = {
                    IconButton(onClick = onNewChat, modifier = Modifier.testTag("chat.list.newChat")) {
                        Icon(TorravikIcons.Edit, contentDescription = "New Chat",
                            tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(24.dp))
                    }
                },
            )
        },
    ) { padding ->
        val baseModifier = Modifier.fillMaxSize().iosBarsSource(bars).nestedScroll(overscroll.connection)
        // The indicator gets the top bar's padding and the bottom inset, so its track stays
        // between the two bars.
        val listModifier = baseModifier.iosScrollIndicator(listState, padding.calculateTopPadding(), bottomInset)
        // search and searchActive are not keys, but the item lambdas read them through their
        // state, so they stay current.
        val chatsContent = remember<LazyListScope.() -> Unit>(chats, filtered, vm, onChatClick) {
            {
                item(key = "search") {
                    IosSearchField(
                        query = search,
                        onQueryChange = { search = it },
                        placeholder = "Search chats",
                        isActive = searchActive,
                        onActiveChange = { searchActive = it },
                        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    )
                }
                when {
                    // This case is checked before the empty case. With no chats and the search
                    // "x", the list shows "No chats matching "x"" rather than the empty-state
                    // prompt.
                    filtered.isEmpty() && search.isNotEmpty() -> {
                        item(key = "noResults") {
                            IosNoResults(description = "No chats matching \"$search\"")
                        }
                    }
                    // This case is reached only when the search text is empty or all spaces.
                    chats.isEmpty() -> {
                        item(key = "empty") {
                            IosEmptyState(icon = TorravikIcons.ChatBubble, title = "No Chats", body = "Tap the compose button to start a new chat.")
                        }
                    }
                    else -> {
                        // Keying rows by chat id lets each row keep its item state while filtering
                        // adds or removes rows around it.
                        items(filtered, key = { it.id }) { chat ->
                            val repository = vm.repository
                            // Each row scans the contacts list for a matching peer id; with no
                            // match, the avatar data is null.
                            val contactAvatarData = vm.contacts.find { it.torravikId == chat.peerTorravikId }?.avatarData
                            val profileStore = vm.profileStore
                            ChatListItem(chat, repository, contactAvatarData, profileStore, onClick = { onChatClick(chat) }, { chatToDelete = chat })
                        }
                    }
                }
            } }
        LazyColumn(
            modifier = listModifier,
            state = listState,
            contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = maxOf(padding.calculateBottomPadding(), bottomInset)),
            overscrollEffect = overscroll.effect,
            content = chatsContent,
        )
    }
    // The alert stays composed as long as chatToDelete holds a chat. Only onDismiss sets it back
    // to null.
    chatToDelete?.let { chat ->
        IosAlert(
            title = "Delete Chat",
            message = "The chat and its messages are removed from all your devices. The other person keeps theirs.",
            confirmText = "Delete",
            onConfirm = { vm.deleteChat(chat, "delete_for_me") },
            onDismiss = { chatToDelete = null },
        )
    }
}

/** The tab's title: a small app glyph before [title]. */
@Composable
private fun iOSHeader(icon: ImageVector, title: String) {
    // A 20.dp glyph sits 6.dp before the title, and both are centred on one line.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = IosColors.blue, modifier = Modifier.size(20.dp))
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
