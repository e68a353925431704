/*
 * Renders the editable profile form: an avatar header with an add/edit menu, a read-only email
 * row, name, work, phone and notes sections, plus overlays for cropping, colour and emoji. Every
 * edit builds a new ProfileDraft with copy and hands it up through update or directly through
 * onDraftChange, so the caller owns the draft and this screen holds only transient UI flags. Photo
 * bytes from the picker or camera go to setAvatar, which receives a setter for avatarBitmap; while
 * that bitmap is non-null the crop screen is shown, and cropConfirmed takes the chosen square.
 */
package org.torravik.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.torravik.profile.ProfileDraft
import org.torravik.profile.ProfileField
import org.torravik.profile.ProfileVisibility
import org.torravik.ui.IosColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.LocalTopBarInset
import org.torravik.ui.components.IosFormTextField
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.IosMenu
import org.torravik.ui.components.IosMenuItem
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.icons.TorravikIcons
import java.io.File

@Composable
fun ProfileScreen(torravikId: String, draft: ProfileDraft, onDraftChange: (ProfileDraft) -> Unit) {
    // Used for the content resolver, the cache directory, the package manager and permission
    // checks.
    val context = LocalContext.current
    // Tied to this composable's lifetime, so coroutines started through setAvatar or cropConfirmed
    // with it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Single route for most field edits, all of which pass through updateDraft with the caller's
    // callback.
    fun update(newDraft: ProfileDraft) {
        updateDraft(onDraftChange, newDraft)
    }

    var menuOpen by remember { mutableStateOf(false) }
    var colorSheetOpen by remember { mutableStateOf(false) }
    var emojiSheetOpen by remember { mutableStateOf(false) }
    // Non-null only while an image awaits cropping; it drives the AvatarCropScreen overlay below.
    var avatarBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // A null uri means the user backed out of the picker. If openInputStream returns null, nothing
    // happens; otherwise the whole image is read into memory before setAvatar gets it.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val bytes = context.contentResolver.openInputStream(uri)?.use { stream -> stream.readBytes() }
            if (bytes != null) {
                setAvatar(scope, draft, { avatarBitmap = it }, onDraftChange, bytes)
            }
        }
    }

    // One fixed cache path, reused for every capture, so each new photo overwrites the last.
    val uploadFile = remember { File(context.cacheDir, "profile_capture.jpg") }
    // The authority is built as "<packageName>.fileprovider" and must match a provider declared
    // with that authority, or getUriForFile throws.
    val uploadUri = remember { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", uploadFile) }
    // The camera app writes into uploadFile; the bytes are read and the file is deleted before
    // setAvatar runs, so the capture does not remain in the cache.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) {
            val bytes = uploadFile.readBytes()
            uploadFile.delete()
            setAvatar(scope, draft, { avatarBitmap = it }, onDraftChange, bytes)
        }
    }
    // Launches the camera only if the user grants the permission; a denial just leaves the menu
    // closed without a photo.
    val requestCameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePicture.launch(uploadUri)
    }
    // Checked once per composition lifetime; when false, the Take Photo item is left out of the
    // menu.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // Either a picture or a colour counts as an avatar, which switches the label to "Edit" and
    // adds visibility and remove items to the menu.
    val hasAvatar = draft.avatar != null || draft.avatarColor != null

    val scrollState = rememberScrollState()
    val topInset = LocalTopBarInset.current
    val bottomInset = LocalBottomBarInset.current
    // imePadding comes before verticalScroll so the keyboard shrinks the viewport, while the inset
    // padding sits inside the scrolled content, letting it scroll under the bars; the same insets
    // go to the scroll indicator.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .iosScrollIndicator(scrollState, topInset, bottomInset)
            .verticalScroll(scrollState)
            .padding(top = topInset + 8.dp, bottom = bottomInset + 24.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ProfileAvatar(torravikId, draft, 100.dp)
            Box {
                Text(
                    if (hasAvatar) "Edit" else "Add",
                    modifier = Modifier
                        .clickable { menuOpen = true }
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    fontSize = 17.sp,
                    color = IosColors.blue,
                )

                // The menu is composed inside the Box so it anchors to the Edit/Add text, and it
                // closes through onDismiss.
                if (menuOpen) {
                    val baseItems = buildList {
                        if (hasCamera) add(IosMenuItem("Take Photo", TorravikIcons.CameraAltOutlined) {
                            // The subject is the constant, so the branch matches when
                            // checkSelfPermission returns PERMISSION_GRANTED; any other result
                            // asks for the permission first.
                            when (PackageManager.PERMISSION_GRANTED) {
                                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) -> takePicture.launch(uploadUri)
                                else -> requestCameraPermission.launch(Manifest.permission.CAMERA)
                            }
                        })
                        add(IosMenuItem(
                            "Choose Photo or GIF",
                            TorravikIcons.PhotoLibrary,
                        ) { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
                        add(IosMenuItem("Choose Emoji", TorravikIcons.Mood) { emojiSheetOpen = true })
                        add(IosMenuItem("Choose Color", TorravikIcons.Palette) { colorSheetOpen = true })
                    }
                    // The currently chosen visibility shows a check icon in place of its own icon.
                    // With a camera and an avatar, the menu holds 4 base items, 2 visibility items
                    // and Remove, 7 in all.
                    val visibilityItems = when {
                        hasAvatar -> listOf(ProfileVisibility.EVERYONE, ProfileVisibility.CONTACTS).map { value ->
                            IosMenuItem(
                                "Visible to ${value.title}",
                                if (value == draft.avatarVisibility) TorravikIcons.Check else visibilityIcon(value),
                            ) { update(draft.copy(avatarVisibility = value)) }
                        }
                        else -> emptyList()
                    }
                    // The copy arguments are positional, so they line up with ProfileDraft's
                    // constructor parameter order; reordering its fields would shift which values
                    // land where.
                    val removeItems = when {
                        hasAvatar -> listOf(
                            IosMenuItem("Remove", TorravikIcons.DeleteOutlined, destructive = true) {
                                // Clears all three avatar fields at once.
                                update(
                                    draft.copy(
                                        draft.givenName,
                                        draft.familyName,
                                        draft.middleName,
                                        draft.organization,
                                        draft.jobTitle,
                                        draft.phones,
                                        draft.notes,
                                        null,
                                        null,
                                        null,
                                    )
                                )
                            },
                        )
                        else -> emptyList()
                    }
                    IosMenu(items = baseItems + visibilityItems + removeItems, onDismiss = { menuOpen = false })
                }
            }
            // One line only, with an ellipsis, so a long ID cannot wrap the header.
            Text(
                torravikId,
                modifier = Modifier.padding(horizontal = 20.dp),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text("Torravik ID", fontSize = 15.sp, color = IosColors.secondaryLabel)
        }

        IosGroupedSection(
            "Account",
            "Your email is never shown to other users.",
            rows = listOf<@Composable () -> Unit>({
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Email", modifier = Modifier.weight(1f), fontSize = 17.sp)
                    // A dash stands in when no email is set; there is no edit control, only a lock
                    // icon.
                    Text(draft.email ?: "—", fontSize = 17.sp, color = IosColors.secondaryLabel)
                    Spacer(Modifier.width(6.dp))
                    Icon(TorravikIcons.LockFill, null, modifier = Modifier.size(13.dp), tint = IosColors.secondaryLabel)
                }
            }),
        )

        IosGroupedSection(
            "Name",
            rows = listOf<@Composable () -> Unit>(
                {
                    FieldRow("Given Name", draft.givenName, onChange = {
                        update(draft.copy(givenName = it))
                    })
                },
                {
                    FieldRow("Family Name", draft.familyName, onChange = {
                        update(draft.copy(familyName = it))
                    })
                },
                {
                    FieldRow("Middle Name", draft.middleName, onChange = {
                        update(draft.copy(middleName = it))
                    })
                },
            ),
        )

        IosGroupedSection(
            "Work",
            rows = listOf<@Composable () -> Unit>(
                {
                    FieldRow("Organization", draft.organization, onChange = {
                        update(draft.copy(organization = it))
                    })
                },
                {
                    FieldRow("Job Title", draft.jobTitle, onChange = {
                        update(draft.copy(jobTitle = it))
                    })
                },
            ),
        )

        // One row per phone index; phoneRow gets onDraftChange and the draft and resolves the
        // entry from the index.
        val phoneRows: List<@Composable () -> Unit> = draft.phones.indices.map { index ->
            @Composable { phoneRow(onDraftChange, draft, index) }
        }
        // Caps the list at 10 entries: once a list of 9 grows to 10, the Add Phone row disappears.
        val addPhoneRows: List<@Composable () -> Unit> = if (draft.phones.size < 10) {
            listOf<@Composable () -> Unit>({
                Text(
                    "Add Phone",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable {
                            // New phone entries start as ONLY_ME, so a number stays private until
                            // its visibility is changed.
                            update(draft.copy(phones = draft.phones + ProfileField(visibility = ProfileVisibility.ONLY_ME)))
                        }
                        .padding(horizontal = 20.dp)
                        .padding(top = 11.dp),
                    fontSize = 17.sp,
                    color = IosColors.blue,
                )
            })
        } else {
            emptyList()
        }
        IosGroupedSection("Phone Numbers", rows = phoneRows + addPhoneRows)

        IosGroupedSection(
            "Notes",
            "Fields marked with a globe are visible to other Torravik users; a lock keeps a field to yourself.",
            rows = listOf<@Composable () -> Unit>({
                // Text and visibility are updated separately through nested copies, so changing
                // one keeps the other.
                Row(verticalAlignment = Alignment.Top) {
                    Box(modifier = Modifier.weight(1f)) {
                        IosFormTextField(
                            value = draft.notes.value,
                            onValueChange = { update(draft.copy(notes = draft.notes.copy(value = it))) },
                            placeholder = "",
                            minHeight = 80.dp,
                        )
                    }
                    // The top padding lines the visibility control up with the first line of the
                    // multi-line field.
                    Box(modifier = Modifier.padding(top = 10.dp, end = 12.dp)) {
                        VisibilityMenu(
                            visibility = draft.notes.visibility,
                            onChange = { update(draft.copy(notes = draft.notes.copy(visibility = it))) },
                        )
                    }
                }
            }),
        )
    }

    // Emitted after the scrolling column. Cancel clears the bitmap to dismiss the overlay; a
    // chosen square's left, top and side go to cropConfirmed together with the avatarBitmap
    // setter.
    avatarBitmap?.let { bitmap ->
        AvatarCropScreen(
            bitmap = bitmap,
            onCancel = { avatarBitmap = null },
            onChoose = { left, top, side ->
                cropConfirmed(scope, { avatarBitmap = it }, draft, bitmap, left, top, side, onDraftChange)
            },
        )
    }

    // The sections get a callback that sets the open flag, so they can close their own sheet, for
    // example after a choice.
    if (colorSheetOpen) {
        ProfileSheet(onDismiss = { colorSheetOpen = false }) { colorPaletteSection(draft, onDraftChange) { colorSheetOpen = it } }
    }
    if (emojiSheetOpen) {
        ProfileSheet(onDismiss = { emojiSheetOpen = false }) { emojiSection(torravikId, draft, onDraftChange) { emojiSheetOpen = it } }
    }
}
