package org.torravik.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.torravik.contacts.DeviceContact
import org.torravik.contacts.loadDeviceContacts
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosEmptyState
import org.torravik.ui.components.IosSheetHeader
import org.torravik.ui.components.iosSeparator
import org.torravik.ui.icons.TorravikIcons

/**
 * The device's address book, read off the main thread when the screen opens; tapping a contact
 * hands it to [onImport].
 */
@Composable
fun ContactsImportScreen(onDismiss: () -> Unit, onImport: (DeviceContact) -> Unit) {
    val context = LocalContext.current
    // Null while the address book is being read.
    val contacts by produceState<List<DeviceContact>?>(null, context) {
        value = withContext(Dispatchers.IO) { loadDeviceContacts(context) }
    }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        IosSheetHeader(
            title = "Import Contact",
            onBack = onDismiss,
            trailingText = "",
            trailingEnabled = false,
            onTrailing = {},
            showDivider = true,
            hideAction = true,
        )
        val list = contacts
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            list.isEmpty() -> IosEmptyState(TorravikIcons.Person, "No Contacts", "There are no contacts on this device.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(list, key = { it.id }) { contact ->
                    // A contact without a name is shown by its first number or address.
                    val detail = (contact.phoneNumbers + contact.emailAddresses).firstOrNull()
                    Column(Modifier.fillMaxWidth().clickable { onImport(contact) }.padding(horizontal = 20.dp, vertical = 10.dp)) {
                        Text(contact.displayName.ifEmpty { detail ?: "—" }, fontSize = 17.sp)
                        if (detail != null && contact.displayName.isNotEmpty()) Text(detail, color = IosColors.gray, fontSize = 15.sp)
                    }
                    HorizontalDivider(Modifier.padding(start = 20.dp), thickness = 0.5.dp, color = iosSeparator)
                }
            }
        }
    }
}
