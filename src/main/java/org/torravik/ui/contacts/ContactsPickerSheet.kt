/*
 * Shows contacts in a page sheet with a search field at the top and the contact list below it. The
 * locally held query text drives both the search field and the list, which gets it directly and
 * through the search result built from it. Tapping a local contact or a server match reports a
 * Contact through onSelectContact, and the add icon calls onAddContact.
 */
package org.torravik.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.TorravikAppViewModel
import org.torravik.data.model.Contact
import org.torravik.ui.IosColors
import org.torravik.ui.components.ContactPickRow
import org.torravik.ui.components.IosPageSheet
import org.torravik.ui.components.IosSearchField
import org.torravik.ui.components.iosPlainSheetBackground
import org.torravik.ui.icons.TorravikIcons
import org.torravik.ui.screens.ServerMatchRow
import org.torravik.ui.screens.contactsListItems
import org.torravik.ui.screens.rememberContactsSearch

/**
 * Контакты в формате [IosPageSheet]: заголовок высотой 44dp и плоская
 * подложка.
 */
@Composable
fun ContactsPickerSheet(
    vm: TorravikAppViewModel,
    onSelectContact: (Contact) -> Unit,
    onAddContact: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Typed search text; it starts empty, and because it is only remembered, not saved, it resets
    // when the sheet leaves composition or the activity is recreated.
    var query by remember { mutableStateOf("") }
    // Only tracks whether the search field is active, so it can be handed back to the field on the
    // next recomposition.
    var isSearching by remember { mutableStateOf(false) }
    // Gets the current query on every recomposition, so its result stays in step with the
    // searchText passed to contactsListItems below.
    val search = rememberContactsSearch(vm, query)

    IosPageSheet(
        onDismiss = onDismiss,
        containerColor = iosPlainSheetBackground,
        header = {
            Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 4.dp)) {
                Text(
                    "Contacts",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Because clickable comes before padding, the 10dp padding sits inside the tap
                // area: 24 + 2 × 10 = 44dp, the same as the header height.
                Icon(
                    TorravikIcons.Add,
                    contentDescription = "Add contact",
                    tint = IosColors.blue,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable(onClick = onAddContact)
                        .padding(10.dp)
                        .size(24.dp),
                )
            }
        },
        content = {
            LazyColumn(Modifier.fillMaxSize()) {
                // A fixed key keeps the field's item identity stable while the contact rows below
                // it change with the query.
                item(key = "search") {
                    IosSearchField(
                        query = query,
                        onQueryChange = { query = it },
                        placeholder = "Search contacts",
                        isActive = isSearching,
                        onActiveChange = { isSearching = it },
                        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    )
                }

                // Server matches carry only a username, so a Contact is built from torravikId
                // alone, letting both kinds of rows report through the same onSelectContact
                // callback.
                contactsListItems(
                    vm = vm,
                    searchText = query,
                    search = search,
                    contactRow = { contact ->
                        ContactPickRow(
                            contact = contact,
                            profiles = vm.profileStore,
                            onClick = { onSelectContact(contact) },
                        )
                    },
                    serverMatchRow = { username ->
                        ServerMatchRow(
                            username = username,
                            vm = vm,
                            onClick = { onSelectContact(Contact(torravikId = username)) },
                        )
                    },
                )
            }
        },
    )
}
