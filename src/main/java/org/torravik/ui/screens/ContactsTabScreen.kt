/*
 * Renders the contacts tab: one scrolling list with a search field, the matching local contacts,
 * and server users who are not yet contacts, plus a confirmation alert before deleting.
 * ContactsTabScreen owns the query text and the pending delete target. On each recomposition it
 * passes the query to rememberContactsSearch, which filters locally and starts a debounced lookup
 * on the view model. The resulting ContactsSearch goes to contactsListItems, which appends rows
 * after the search field. Server matches are drawn by ServerMatchRow, and delete requests from a
 * contact row route through deleteTarget to the alert.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import org.torravik.TorravikAppViewModel
import org.torravik.data.model.Contact
import org.torravik.deleteContact
import org.torravik.ui.IosColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.iosBarsSource
import org.torravik.ui.iosTopBarColors
import org.torravik.ui.rememberIosBars
import org.torravik.ui.topBarModifier
import org.torravik.ui.TrackScroll
import org.torravik.ui.components.ContactListItem
import org.torravik.ui.components.iosSeparator
import org.torravik.ui.components.rememberIosOverscroll
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.components.IosNoResults
import org.torravik.ui.components.IosSnapSearchBar
import org.torravik.ui.components.IosAlert
import org.torravik.ui.components.IosSearchField
import org.torravik.ui.components.IosSectionHeader

/**
 * The screen only reports navigation through its callbacks. Deletion is the one action it performs
 * itself, by calling vm.deleteContact after the alert is confirmed.
 */
@Composable
fun ContactsTabScreen(
    vm: TorravikAppViewModel,
    onAddContact: () -> Unit,
    onContactClick: (Contact) -> Unit,
    onEditContact: (Contact) -> Unit,
    onAddServerMatch: (String) -> Unit = {},
) {
    var searchText by remember { mutableStateOf("") }
    // Non-null while the delete alert is showing. A row's onDelete sets it, and the alert's
    // onDismiss clears it.
    var deleteTarget by remember { mutableStateOf<Contact?>(null) }
    // Recomputed on every recomposition, so typing in the field updates both the local filter and
    // the server results read here.
    val search = rememberContactsSearch(vm, searchText)

    val bars = rememberIosBars()
    val listState = rememberLazyListState()
    val overscroll = rememberIosOverscroll()
    // The list state and bars are shared with the top bar modifier and the LazyColumn below. The
    // lambda lets TrackScroll read the overscroll's current pulledUp value whenever it needs it.
    TrackScroll(listState, bars) { overscroll.pulledUp }
    IosSnapSearchBar(listState)
    var searchExpanded by remember { mutableStateOf(false) }

    // Used both for the scroll indicator's bottom edge and as a floor on the list's bottom
    // padding, so the last rows can scroll clear of the bottom bar.
    val bottomBarInset = LocalBottomBarInset.current

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Contacts") },
                modifier = bars.topBarModifier(),
                actions = {
                    IconButton(onClick = onAddContact) { Icon(Icons.Filled.PersonAdd, "Add contact") }
                },
                colors = iosTopBarColors(),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize()
                .iosBarsSource(bars)
                .nestedScroll(overscroll.connection)
                .iosScrollIndicator(
                    state = listState,
                    top = padding.calculateTopPadding(),
                    bottom = bottomBarInset,
                ),
            state = listState,
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = maxOf(padding.calculateBottomPadding(), bottomBarInset),
            ),
            overscrollEffect = overscroll.effect,
        ) {
            // The search field is the first item inside the list, not part of the top bar, so it
            // scrolls with the rows. IosSnapSearchBar receives the same listState.
            item(key = "search") {
                IosSearchField(
                    query = searchText,
                    onQueryChange = { searchText = it },
                    placeholder = "Search contacts",
                    isActive = searchExpanded,
                    onActiveChange = { searchExpanded = it },
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                )
            }

            // Emits every row after the search field, choosing between the empty state, the
            // no-results row, or the contacts and server matches.
            contactsListItems(
                vm = vm,
                searchText = searchText,
                search = search,
                contactRow = { contact ->
                    ContactListItem(
                        contact = contact,
                        profiles = vm.profileStore,
                        onClick = { onContactClick(contact) },
                        onEdit = { onEditContact(contact) },
                        onDelete = { deleteTarget = contact },
                    )
                },
                serverMatchRow = { username ->
                    ServerMatchRow(username, vm, "Add") {
                        // Passes the server username, not a Contact, because this user is not yet
                        // in the contact list.
                        onAddServerMatch(username)
                    }
                },
            )
        }
    }

    // The contact is captured when the alert is shown, so confirming deletes the contact whose row
    // was swiped, even if the list changes meanwhile.
    deleteTarget?.let { contact ->
        IosAlert(
            title = "Delete Contact",
            message = "Are you sure you want to delete this contact?",
            confirmText = "Delete",
            onConfirm = { vm.deleteContact(contact) },
            onDismiss = { deleteTarget = null },
        )
    }
}

/** Secondary text of a list row: grey, at body size. */
private val ListRowValueStyle: TextStyle
    /**
     * The getter is composable, so the style is rebuilt on each read rather than stored once.
     */
    @Composable get() = TextStyle(fontSize = 17.sp, color = IosColors.secondaryLabel)

// Shorter queries clear the server results instead of searching; the local
// contacts filter is unaffected either way.
private const val MIN_SEARCH_PREFIX_LENGTH = 4

/**
 * How long the query must stay unchanged before the server search runs.
 */
private const val SEARCH_DEBOUNCE_MS = 300L

/**
 * The local filter matches when displayName contains the query, ignoring case, or when torravikId
 * contains the lowercased query, matched case-sensitively. For example, "Ann" matches a
 * displayName of "Joanne" and an id containing "ann". A contact with a null displayName is tested
 * as "", so only its id can match.
 */
@Composable
fun rememberContactsSearch(vm: TorravikAppViewModel, searchText: String): ContactsSearch {
    // A blank but non-empty query such as "  " keeps every contact, which contactsListItems then
    // shows as ordinary rows.
    val filteredContacts = if (searchText.isBlank()) {
        vm.contacts.toList()
    } else {
        vm.contacts.toList().filter {
            val name = it.displayName ?: ""
            name.contains(searchText, ignoreCase = true) ||
                it.torravikId.contains(searchText.lowercase(), ignoreCase = false)
        }
    }

    // Debounced server lookup, restarted on every change of the search text.
    LaunchedEffect(searchText) {
        // For example, " Bob1 " becomes "bob1", whose length of 4 passes, while "Bob " becomes
        // "bob", which clears the results instead.
        val trimmed = searchText.trim().lowercase()
        if (trimmed.length < MIN_SEARCH_PREFIX_LENGTH) {
            // Clearing here stops matches from an earlier, longer query from staying on screen
            // after the user shortens it.
            vm.userSearchResults.clear()
            return@LaunchedEffect
        }
        // The effect is keyed on searchText, so each keystroke cancels this coroutine while it
        // waits. Only text left unchanged for 300 ms reaches searchUsers.
        delay(SEARCH_DEBOUNCE_MS)
        vm.searchUsers(trimmed)
    }

    // Server matches that are not already contacts.
    val existingIds = remember(vm.contacts) { vm.contacts.map { it.torravikId }.toSet() }
    // Server results are username strings compared against contact torravikIds, so anyone already
    // saved is shown only once, in the contacts section.
    val serverOnlyResults = vm.userSearchResults.filter { it !in existingIds }

    return ContactsSearch(filteredContacts, serverOnlyResults)
}

/**
 * Row order: empty state or no-results row alone, otherwise filtered contacts followed by the
 * "Also on Torravik" section.
 */
fun LazyListScope.contactsListItems(
    vm: TorravikAppViewModel,
    searchText: String,
    search: ContactsSearch,
    contactRow: @Composable (Contact) -> Unit,
    serverMatchRow: @Composable (String) -> Unit,
) {
    // The empty-state message appears only with no contacts and a truly empty query. The return
    // keeps any other row from being added.
    if (vm.contacts.isEmpty() && searchText.isEmpty()) {
        item(key = "empty") {
            Box(
                Modifier.fillMaxWidth().padding(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("No contacts yet. Tap + to add a contact.", style = ListRowValueStyle)
            }
        }
        return
    }

    // This row is shown only when the query is non-empty and both the local and server lists are
    // empty.
    if (searchText.isNotEmpty() && search.contacts.isEmpty() && search.serverOnly.isEmpty()) {
        item(key = "noResults") {
            IosNoResults("No contacts matching \"$searchText\"")
        }
        return
    }

    items(
        items = search.contacts,
        key = { it.id },
        contentType = { null },
    ) { contactRow(it) }

    if (search.serverOnly.isNotEmpty()) {
        item(key = "alsoOnTorravik") {
            IosSectionHeader("Also on Torravik")
        }
        // The "search:" prefix keeps these keys apart from the fixed "search" field key in the
        // same list.
        items(
            items = search.serverOnly,
            key = { "search:$it" },
            contentType = { null },
        ) { serverMatchRow(it) }
    }
}

/**
 * Draws a full-width tappable row at least 44 dp tall, filled by PeerSearchRow, with a hairline
 * divider below. trailing defaults to null, and the contacts tab passes "Add".
 */
@Composable
fun ServerMatchRow(username: String, vm: TorravikAppViewModel, trailing: String? = null, onClick: () -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .heightIn(min = 44.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PeerSearchRow(
                username = username,
                store = vm.profileStore,
                trailing = trailing,
            )
        }
        // The divider is inset 56 dp from the start, so it begins after the row's leading content
        // rather than at the screen edge.
        HorizontalDivider(
            modifier = Modifier.padding(start = 56.dp),
            thickness = 0.5.dp,
            color = iosSeparator,
        )
    }
}
