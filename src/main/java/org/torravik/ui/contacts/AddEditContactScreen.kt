/*
 * Shows a full-screen form for creating or editing a contact, and hands the finished Contact to
 * the caller through onSave. Each field lives in remembered Compose state, seeded from the contact
 * being edited, and is rebuilt into a Contact only when Save is tapped. While a new ID is typed, a
 * debounced effect asks the view model to search users, and matching IDs not already in
 * vm.contacts are offered as tappable suggestions. An image picker and a permission-gated import
 * dialog write into the same state that the form fields read. FormButtonRow and RemovableFieldRow
 * are the row building blocks used by the phone, email, import and avatar sections.
 */
package org.torravik.ui.contacts

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.torravik.TorravikAppViewModel
import org.torravik.data.model.Contact
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosFormTextField
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.IosPageSheet
import org.torravik.ui.components.IosSheetHeader
import org.torravik.ui.components.iosSheetCell
import org.torravik.ui.components.torravikIdKeyboard
import org.torravik.ui.icons.TorravikIcons
import org.torravik.ui.screens.PeerSearchRow

/**
 * Passing a contact switches the form to edit mode and seeds every field from it. Passing
 * prefilledTorravikId fixes the ID, so it cannot be typed and no search runs. onSave receives the
 * built Contact, and the form does not close itself after that call. onDismiss is wired to both
 * the sheet dismissal and the back button of the header.
 */
@Composable
fun AddEditContactScreen(
    vm: TorravikAppViewModel,
    contact: Contact? = null,
    prefilledTorravikId: String? = null,
    onSave: (Contact) -> Unit,
    onDismiss: () -> Unit
) {
    // Chooses the header title and, through idEditable, whether the ID can be changed.
    val isEditing = contact != null
    // A prefilled ID wins over the edited contact's ID, and an empty string is the fallback when
    // neither is given.
    var torravikId by remember { mutableStateOf(prefilledTorravikId ?: contact?.torravikId ?: "") }
    var givenName by remember { mutableStateOf(contact?.givenName ?: "") }
    var familyName by remember { mutableStateOf(contact?.familyName ?: "") }
    var middleName by remember { mutableStateOf(contact?.middleName ?: "") }
    var organization by remember { mutableStateOf(contact?.organizationName ?: "") }
    var jobTitle by remember { mutableStateOf(contact?.jobTitle ?: "") }
    var notes by remember { mutableStateOf(contact?.notes ?: "") }
    var cnIdentifier by remember { mutableStateOf(contact?.cnIdentifier) }
    // The stored value is one "|"-joined string, so "555|777|" splits into ["555", "777", ""]. The
    // blank filter then leaves ["555", "777"], and a null value gives an empty list.
    var phoneNumbers by remember {
        mutableStateOf(
            contact?.phoneNumbers?.split("|")?.filter { it.isNotBlank() } ?: emptyList()
        )
    }
    // Emails are parsed the same way as phones: split on "|" with blank pieces dropped.
    var emailAddresses by remember {
        mutableStateOf(
            contact?.emailAddresses?.split("|")?.filter { it.isNotBlank() } ?: emptyList()
        )
    }
    // Raw avatar bytes, as stored on the contact or as produced by the picker. A null value means
    // no avatar, and it controls whether the Remove Avatar row appears.
    var avatarBytes by remember { mutableStateOf<ByteArray?>(contact?.avatarData) }
    // Holds one error message at a time, from either a failed image load or a rejected ID. It is
    // cleared when the ID is edited and again at the start of each Save.
    var saveError by remember { mutableStateOf<String?>(null) }
    // Controls whether the device-contacts import dialog is shown. It is set by the permission
    // flow and cleared by dismissal or by a finished import.
    var showImportSheet by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Runs after the system content picker returns. A null uri means the user cancelled, and
    // nothing changes in that case.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A read or decode failure is caught here and shown as saveError. The avatar the form
            // already holds stays as it was.
            try {
                // openInputStream may return null. In that case bytes stays null and nothing is
                // stored. The use block closes the stream once all bytes are read.
                val stream = context.contentResolver.openInputStream(uri)
                val bytes = stream?.use { it.readBytes() }
                if (bytes != null) {
                    // Re-encode decodable images as JPEG to keep avatars small.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // decodeByteArray returns null for data it cannot decode. That case takes the
                    // else branch below and keeps the original bytes unchanged.
                    if (bmp != null) {
                        val outStream = java.io.ByteArrayOutputStream()
                        // Quality 70 is the JPEG quality on the 0–100 scale, so the stored avatar
                        // is the recompressed output, not the original file.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 70, outStream)
                        avatarBytes = outStream.toByteArray()
                        // Frees the bitmap's pixel memory once compression is done. The bitmap is
                        // not used after this line.
                        bmp.recycle()
                    } else {
                        avatarBytes = bytes
                    }
                }
            } catch (e: Exception) {
                saveError = "Failed to load image: ${e.message}"
            }
        }
    }

    // A denied permission does nothing, so the import dialog only opens when the user grants
    // access.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            showImportSheet = true
        }
    }

    // Checks the permission first, so the system prompt appears only when access has not been
    // granted yet. With access already granted, the dialog opens at once.
    fun requestImportFromContacts() {
        val hasPerm = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPerm) {
            showImportSheet = true
        } else {
            requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    // Editable field values, rebuilt whenever the underlying lists are replaced.
    var phoneFieldValues by remember(phoneNumbers) { mutableStateOf(phoneNumbers.map { TextFieldValue(it) }) }
    // The Save action reads these field values, not the string lists, when it builds the contact.
    // Because this state is keyed on emailAddresses, assigning a new list, as the import does,
    // replaces all rows.
    var emailFieldValues by remember(emailAddresses) { mutableStateOf(emailAddresses.map { TextFieldValue(it) }) }

    // Appends one blank entry to both lists, so the phone values and their field values stay the
    // same length and index i means the same row in each.
    fun addPhoneNumber() {
        phoneNumbers = phoneNumbers + ""
        phoneFieldValues = phoneFieldValues.toList() + TextFieldValue("")
    }
    // index must be a valid row position, or removeAt throws IndexOutOfBoundsException. Since
    // phoneNumbers is reassigned here, the keyed field values are rebuilt from it on the next
    // composition.
    fun removePhone(index: Int) {
        phoneFieldValues = phoneFieldValues.toMutableList().also { it.removeAt(index) }
        phoneNumbers = phoneNumbers.toMutableList().also { it.removeAt(index) }
    }
    // Works like addPhoneNumber: one blank entry is added to both email lists so their indices
    // stay aligned.
    fun addEmail() {
        emailAddresses = emailAddresses + ""
        emailFieldValues = emailFieldValues.toList() + TextFieldValue("")
    }
    // Works like removePhone. The same in-range index rule applies to the email lists.
    fun removeEmail(index: Int) {
        emailFieldValues = emailFieldValues.toMutableList().also { it.removeAt(index) }
        emailAddresses = emailAddresses.toMutableList().also { it.removeAt(index) }
    }

    // Only a new contact with no prefilled ID can edit its ID. Editing an existing contact, or
    // opening the form with an ID supplied, disables the field and the search.
    val idEditable = !isEditing && prefilledTorravikId == null
    // Remembers the suggestion the user tapped, so that ID is not searched again or suggested to
    // itself.
    var pickedId by remember { mutableStateOf<String?>(null) }

    // Search for existing Torravik users while typing in the Torravik ID field.
    LaunchedEffect(torravikId) {
        // A short or locked ID clears old results instead of searching. For example, "abc" clears
        // the list, while "abcd" goes on to the delay and the search.
        if (!idEditable || torravikId.length < 4 || torravikId == pickedId) {
            vm.userSearchResults.clear()
            return@LaunchedEffect
        }
        // The effect is keyed on torravikId, so each keystroke cancels the pending run. This delay
        // therefore acts as a 300 ms debounce, and only the last value typed reaches searchUsers.
        delay(300)
        // The suggestion list below reads vm.userSearchResults. This effect also clears that list
        // whenever the ID is too short, locked or already picked.
        vm.searchUsers(torravikId)
    }

    // Clears the shared search results when the screen leaves composition, so stale suggestions do
    // not carry over to the next time the form opens.
    DisposableEffect(Unit) {
        onDispose { vm.userSearchResults.clear() }
    }

    // Recomputed on every composition. IDs already in the contact list are left out of the
    // suggestions.
    val existingContactIds = vm.contacts.map { it.torravikId }.toSet()
    // The suggestions can only show while the ID is editable, non-empty and differs from the
    // picked ID. For example, after tapping "anna_1", torravikId equals pickedId, so the list is
    // empty.
    val filteredSuggestions = if (idEditable && torravikId.isNotEmpty() && torravikId != pickedId) {
        vm.userSearchResults.filter { !existingContactIds.contains(it) }
    } else {
        emptyList()
    }

    // Keyed on avatarBytes, so a new avatar resets the preview to null until the effect below
    // finishes decoding it.
    var displayBitmap by remember(avatarBytes) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(avatarBytes) {
        // Empty or undecodable bytes give a null preview. For example, data the picker stored raw
        // because it could not decode it shows no image, yet avatarBytes is still non-null, so
        // Remove Avatar remains available.
        displayBitmap = avatarBytes?.takeIf { it.isNotEmpty() }?.let { bytes ->
            try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (_: Exception) {
                null
            }
        }
    }

    // The sheet header holds the Save action, and the body holds all the form sections. The import
    // dialog is drawn separately, after the sheet.
    IosPageSheet(
        onDismiss = onDismiss,
        header = {
            IosSheetHeader(
                title = if (contact != null) "Edit Contact" else "New Contact",
                onBack = onDismiss,
                trailingText = "Save",
                trailingEnabled = torravikId.isNotBlank() && Contact.isValidTorravikId(torravikId),
                onTrailing = {
                    saveError = null
                    if (!Contact.isValidTorravikId(torravikId)) {
                        // This check repeats the one in trailingEnabled, so a tap on Save still
                        // cannot produce a contact with an ID that Contact.isValidTorravikId
                        // rejects.
                        saveError = "Invalid torravikId format. Must be 1–24 lowercase Latin letters, digits, and underscores (a-z0-9_)."
                        return@IosSheetHeader
                    }
                    val cleanPhones = phoneFieldValues.map { it.text }.filter { it.isNotBlank() }
                    val cleanEmails = emailFieldValues.map { it.text }.filter { it.isNotBlank() }
                    val finalContact = if (contact != null) {
                        // copy keeps every property that is not listed here. Blank text becomes
                        // null, and non-blank rows are joined with "|". For example, phone rows
                        // ["555", " ", "777"] become "555|777", and all-blank rows become null.
                        contact.copy(
                            torravikId = torravikId,
                            givenName = givenName.ifBlank { null },
                            familyName = familyName.ifBlank { null },
                            middleName = middleName.ifBlank { null },
                            organizationName = organization.ifBlank { null },
                            jobTitle = jobTitle.ifBlank { null },
                            notes = notes.ifBlank { null },
                            phoneNumbers = cleanPhones.takeIf { it.isNotEmpty() }?.joinToString("|"),
                            emailAddresses = cleanEmails.takeIf { it.isNotEmpty() }?.joinToString("|"),
                            cnIdentifier = cnIdentifier,
                            avatarData = avatarBytes
                        )
                    } else {
                        // A new contact gets the same blank-to-null and "|"-join rules as an
                        // edited one, so both paths store fields in the same form.
                        Contact(
                            torravikId = torravikId,
                            givenName = givenName.ifBlank { null },
                            familyName = familyName.ifBlank { null },
                            middleName = middleName.ifBlank { null },
                            organizationName = organization.ifBlank { null },
                            jobTitle = jobTitle.ifBlank { null },
                            notes = notes.ifBlank { null },
                            phoneNumbers = cleanPhones.takeIf { it.isNotEmpty() }?.joinToString("|"),
                            emailAddresses = cleanEmails.takeIf { it.isNotEmpty() }?.joinToString("|"),
                            cnIdentifier = cnIdentifier,
                            avatarData = avatarBytes
                        )
                    }
                    onSave(finalContact)
                },
                trailingBold = true
            )
        },
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        top = 8.dp,
                        bottom = 24.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(28.dp)
            ) {
                // Torravik ID
                IosGroupedSection(
                    header = "Torravik ID",
                    footer = "Format: 1–24 lowercase Latin letters, digits, and underscores (a-z0-9_)",
                    background = iosSheetCell,
                    rows = listOf<@Composable () -> Unit>(
                        {
                            // Input is lowercased first and then filtered. For example, "Ab-C_1"
                            // becomes "abc_1", and letters that stay outside a–z after
                            // lowercasing, such as "é", are dropped.
                            IosFormTextField(
                                value = torravikId,
                                onValueChange = { raw ->
                                    torravikId = raw.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }
                                    saveError = null
                                },
                                placeholder = "Torravik ID",
                                enabled = idEditable,
                                keyboardOptions = torravikIdKeyboard
                            )
                        }
                    )
                )

                // Search suggestions
                if (filteredSuggestions.isNotEmpty()) {
                    // This section appears only when there is at least one suggestion left after
                    // filtering, so an empty result adds no header.
                    IosGroupedSection(
                        header = "Also on Torravik",
                        rowMinHeight = 56.dp,
                        background = iosSheetCell,
                        rows = filteredSuggestions.map<String, @Composable () -> Unit> { id ->
                            {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 44.dp)
                                        .clickable {
                                            // Setting pickedId to the same value as torravikId hides
                                            // the suggestions and stops the search effect. Any
                                            // later edit to the ID makes them differ again and
                                            // searching resumes.
                                            pickedId = id
                                            // pickedId is assigned before torravikId, so the
                                            // composition that sees the new ID already treats it
                                            // as picked.
                                            torravikId = id
                                        }
                                        .padding(horizontal = 20.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // Each suggestion row is drawn by PeerSearchRow, which
                                    // receives the ID and vm.profileStore.
                                    PeerSearchRow(id, vm.profileStore)
                                }
                            }
                        }
                    )
                }

                // Name
                IosGroupedSection(
                    header = "Name",
                    background = iosSheetCell,
                    rows = listOf<@Composable () -> Unit>(
                        {
                            // Name fields store their text exactly as typed. Only the Save action
                            // turns blank text into null.
                            IosFormTextField(
                                value = givenName,
                                onValueChange = { givenName = it },
                                placeholder = "Given Name"
                            )
                        },
                        {
                            IosFormTextField(
                                value = familyName,
                                onValueChange = { familyName = it },
                                placeholder = "Family Name"
                            )
                        },
                        {
                            IosFormTextField(
                                value = middleName,
                                onValueChange = { middleName = it },
                                placeholder = "Middle Name"
                            )
                        }
                    )
                )

                // Work
                IosGroupedSection(
                    header = "Work",
                    background = iosSheetCell,
                    rows = listOf<@Composable () -> Unit>(
                        {
                            // The Organization and Job Title fields map to organizationName and
                            // jobTitle when the contact is saved.
                            IosFormTextField(
                                value = organization,
                                onValueChange = { organization = it },
                                placeholder = "Organization"
                            )
                        },
                        {
                            IosFormTextField(
                                value = jobTitle,
                                onValueChange = { jobTitle = it },
                                placeholder = "Job Title"
                            )
                        }
                    )
                )

                // Import from device contacts
                IosGroupedSection(
                    background = iosSheetCell,
                    rows = listOf<@Composable () -> Unit>(
                        {
                            // Opens the import dialog, requesting READ_CONTACTS first when the app
                            // does not have it yet.
                            FormButtonRow(
                                text = "Import from Contacts",
                                icon = TorravikIcons.PeopleOutlined,
                                onClick = { requestImportFromContacts() }
                            )
                        }
                    )
                )

                // Phone numbers
                IosGroupedSection(
                    header = "Phone Numbers",
                    background = iosSheetCell,
                    rows = buildList<@Composable () -> Unit> {
                        // Builds one row per field value. The index is captured by each row's
                        // callbacks, so edits and removals act on that position in both lists.
                        phoneFieldValues.indices.forEach { index ->
                            add {
                                RemovableFieldRow(
                                    value = phoneFieldValues[index].text,
                                    onValueChange = { newValue ->
                                        phoneFieldValues = phoneFieldValues.toMutableList().also {
                                            // Replaces only this row's entry. The same position is
                                            // then set in phoneNumbers, which keeps the two lists
                                            // the same length.
                                            it[index] = TextFieldValue(newValue)
                                        }
                                        phoneNumbers = phoneNumbers.toMutableList().also {
                                            it[index] = newValue
                                        }
                                    },
                                    placeholder = "Phone",
                                    keyboardType = KeyboardType.Phone,
                                    onRemove = { removePhone(index) }
                                )
                            }
                        }
                        // Added after the phone rows, so the Add Phone button is always the last
                        // row of this section.
                        add {
                            FormButtonRow(
                                text = "Add Phone",
                                icon = null,
                                onClick = { addPhoneNumber() }
                            )
                        }
                    }
                )

                // Email addresses
                IosGroupedSection(
                    header = "Email Addresses",
                    background = iosSheetCell,
                    rows = buildList<@Composable () -> Unit> {
                        // Mirrors the phone section, row for row, for emails.
                        emailFieldValues.indices.forEach { index ->
                            add {
                                RemovableFieldRow(
                                    value = emailFieldValues[index].text,
                                    onValueChange = { newValue ->
                                        emailFieldValues = emailFieldValues.toMutableList().also {
                                            // Replaces only this row's entry, then sets the same
                                            // position in emailAddresses.
                                            it[index] = TextFieldValue(newValue)
                                        }
                                        emailAddresses = emailAddresses.toMutableList().also {
                                            it[index] = newValue
                                        }
                                    },
                                    placeholder = "Email",
                                    keyboardType = KeyboardType.Email,
                                    onRemove = { removeEmail(index) }
                                )
                            }
                        }
                        // Added after the email rows, so the Add Email button is always the last
                        // row of this section.
                        add {
                            FormButtonRow(
                                text = "Add Email",
                                icon = null,
                                onClick = { addEmail() }
                            )
                        }
                    }
                )

                // Notes
                IosGroupedSection(
                    header = "Notes",
                    background = iosSheetCell,
                    rows = listOf<@Composable () -> Unit>(
                        {
                            // Notes use a taller field, at least 100 dp, with an empty
                            // placeholder. Blank notes are saved as null.
                            IosFormTextField(
                                value = notes,
                                onValueChange = { notes = it },
                                placeholder = "",
                                minHeight = 100.dp
                            )
                        }
                    )
                )

                // Avatar: "Add Avatar" row, then preview, then "Remove Avatar"
                val bitmap = displayBitmap
                // The rows depend on state. With no avatar there is only Add. With bytes that
                // cannot be decoded there are Add and Remove. With a decodable avatar there are
                // Add, the preview and Remove.
                val avatarRows = buildList<@Composable () -> Unit> {
                    add {
                        FormButtonRow(
                            text = "Add Avatar",
                            icon = TorravikIcons.ImageOutlined,
                            onClick = { imagePickerLauncher.launch("image/*") }
                        )
                    }
                    // Reads the local bitmap copy taken above, so this check and the row drawn
                    // inside it use the same value.
                    if (bitmap != null) {
                        add {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = "Contact avatar",
                                    modifier = Modifier.height(100.dp),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                    // Setting avatarBytes to null removes the avatar from the saved contact and,
                    // through the keyed state, clears the preview.
                    if (avatarBytes != null) {
                        add {
                            FormButtonRow(
                                text = "Remove Avatar",
                                icon = null,
                                tint = IosColors.red,
                                onClick = { avatarBytes = null }
                            )
                        }
                    }
                }
                IosGroupedSection(
                    header = "Avatar",
                    background = iosSheetCell,
                    rows = avatarRows
                )

                // The error appears at the bottom of the form in its own section, and only while
                // saveError is non-null.
                saveError?.let { error ->
                    IosGroupedSection(
                        background = iosSheetCell,
                        rows = listOf<@Composable () -> Unit>({
                            Text(
                                text = error,
                                color = IosColors.red,
                                fontSize = 17.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        horizontal = 20.dp,
                                        vertical = 11.dp
                                    )
                            )
                        })
                    )
                }
            }
        }
    )

    // Import from device contacts sheet
    if (showImportSheet) {
        // Turning off the platform default width lets the dialog and the Surface inside it fill
        // the whole screen.
        Dialog(
            onDismissRequest = { showImportSheet = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // When the device contact has no phones or emails, the lists become a single empty
            // entry. That shows one blank row, which Save then drops because it is blank.
            Surface(modifier = Modifier.fillMaxSize()) {
                // The import overwrites the name, work, phone, email and device identifier fields.
                // It leaves the Torravik ID, notes and avatar as they were.
                ContactsImportScreen(
                    onDismiss = { showImportSheet = false },
                    onImport = { deviceContact ->
                        givenName = deviceContact.givenName
                        familyName = deviceContact.familyName
                        middleName = deviceContact.middleName
                        organization = deviceContact.organizationName
                        jobTitle = deviceContact.jobTitle
                        phoneNumbers = deviceContact.phoneNumbers.ifEmpty { listOf("") }
                        emailAddresses = deviceContact.emailAddresses.ifEmpty { listOf("") }
                        cnIdentifier = deviceContact.id
                        showImportSheet = false
                    }
                )
            }
        }
    }
}

/**
 * Tappable action row with an optional leading icon.
 */
@Composable
private fun FormButtonRow(
    text: String,
    icon: ImageVector?,
    tint: androidx.compose.ui.graphics.Color = IosColors.blue,
    onClick: () -> Unit
) {
    // The row is at least 44 dp high and clickable across its full width, not only on the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Rows with no icon show only the text. The icon is decorative, so it has no content
        // description.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = tint
            )
        }
        // The same tint colors the text and the icon. It defaults to blue and is red for Remove
        // Avatar.
        Text(
            text = text,
            color = tint,
            fontSize = 17.sp
        )
    }
}

/**
 * Phone/email text field row with a trailing delete icon.
 */
@Composable
private fun RemovableFieldRow(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    onRemove: () -> Unit
) {
    // Sits inside the phone and email sections, where each row's edits and removal are tied to its
    // index.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Weight 1f lets the text field take all the width the delete icon does not use, so the
        // icon stays at the end of the row.
        Box(modifier = Modifier.weight(1f)) {
            IosFormTextField(
                value = value,
                onValueChange = onValueChange,
                placeholder = placeholder,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
            )
        }
        // Only the 22 dp icon is clickable. A tap elsewhere on the row goes to the text field, not
        // to onRemove.
        Icon(
            imageVector = TorravikIcons.DeleteOutlined,
            contentDescription = "Remove",
            modifier = Modifier
                .padding(end = 16.dp)
                .size(22.dp)
                .clickable(onClick = onRemove),
            tint = IosColors.red
        )
    }
}
