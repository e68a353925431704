/*
 * Renders a contact's detail page in Compose. A top bar offers back and edit, a header shows the
 * avatar, the ID and four action tiles, and read-only grouped sections follow for name, work,
 * phones, emails and notes. ContactDetailScreen keeps no state besides its scroll position and
 * passes every tap to the caller's callbacks, so navigation, muting and calling happen outside.
 * ContactCardAvatar asks ProfileStore to load the peer and reads it back from peers to choose an
 * image. Phone and email fields arrive as single "|"-separated strings and are split into one row
 * per value here.
 */
package org.torravik.ui.contacts

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.torravik.data.model.Contact
import org.torravik.profile.ProfileStore
import org.torravik.ui.iosTopBarColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.IosColors
import org.torravik.ui.components.AnimatedImage
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.iosGroupedBackground
import org.torravik.ui.components.iosGroupedCard
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.icons.TorravikIcons
import org.torravik.ui.screens.hexColor

/**
 * onCall receives the literal "audio" or "video" from the matching tile. isMuted chooses the bell
 * icon and label, and canCall enables only the two call tiles. A null profiles leaves the avatar
 * to the card's own picture or to initials on a gray gradient.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactDetailScreen(
    contact: Contact,
    /** Source of peer profiles used to render the contact's avatar. */
    profiles: ProfileStore?,
    isMuted: Boolean,
    canCall: Boolean,
    onMessage: () -> Unit,
    onCall: (String) -> Unit,
    onToggleMute: () -> Unit,
    onEdit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The same state feeds iosScrollIndicator and verticalScroll, so the indicator tracks the
    // offset the column actually scrolls to.
    val scrollState = rememberScrollState()

    // Only the Scaffold's top padding is used. The bottom gap is applied inside the scrolled
    // content instead, as the bar inset plus 24dp, so the last section can scroll clear of the
    // bottom bar.
    Scaffold(
        containerColor = iosGroupedBackground,
        contentColor = MaterialTheme.colorScheme.onBackground,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Contact") },
                navigationIcon = {
                    // Back chevron followed by the previous screen's title.
                    Row(
                        modifier = Modifier
                            .clickable(onClick = onDismiss)
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The whole row, chevron and label together, is the tap target for
                        // onDismiss.
                        Icon(
                            TorravikIcons.ArrowBackIos,
                            contentDescription = "Back",
                            modifier = Modifier.size(20.dp),
                            tint = IosColors.blue,
                        )
                        Text("Contacts", color = IosColors.blue, fontSize = 17.sp)
                    }
                },
                actions = {
                    IconButton(onClick = onEdit) {
                        // Opening the editor is left entirely to onEdit, since this screen only
                        // displays the contact.
                        Icon(TorravikIcons.Edit, contentDescription = "Edit")
                    }
                },
                colors = iosTopBarColors(),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = padding.calculateTopPadding())
                .iosScrollIndicator(scrollState)
                .verticalScroll(scrollState)
                // Reserve space for the bottom bar inset.
                .padding(bottom = LocalBottomBarInset.current + 24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // Header: centered avatar + Torravik ID, with action buttons below.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 100dp avatar starts the peer profile load itself, so the screen needs no
                // separate loading step.
                ContactCardAvatar(contact, size = 100.dp, profiles = profiles)
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // One line with an ellipsis keeps a long ID from wrapping and pushing the
                    // tiles down.
                    Text(
                        contact.torravikId,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text("Torravik ID", color = IosColors.gray, fontSize = 15.sp)
                }
                // Audio and video tiles are only enabled when canCall is set.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) on each of the four tiles splits the row width evenly. Message
                    // and mute pass true and are always tappable.
                    ActionTile(TorravikIcons.Message, "message", true, Modifier.weight(1f), onMessage)
                    // When canCall is false, the tile turns gray and its clickable is disabled, so
                    // onCall is never reached.
                    ActionTile(TorravikIcons.Phone, "audio", canCall, Modifier.weight(1f)) { onCall("audio") }
                    ActionTile(TorravikIcons.Videocam, "video", canCall, Modifier.weight(1f)) { onCall("video") }
                    // Both icon and label follow isMuted, and the label names the action a tap
                    // performs: a muted contact shows the slashed bell and "unmute".
                    ActionTile(
                        if (isMuted) TorravikIcons.BellSlash else TorravikIcons.Bell,
                        if (isMuted) "unmute" else "mute",
                        true, Modifier.weight(1f),
                        onToggleMute,
                    )
                }
            }

            // --- grouped read-only sections ---
            DetailSection(
                "Name",
                listOf(
                    "Given Name" to contact.givenName,
                    "Family Name" to contact.familyName,
                    "Middle Name" to contact.middleName,
                ),
            )
            // Null or blank fields still get a row, shown as a dash by DetailSection.
            DetailSection(
                "Work",
                listOf(
                    "Organization" to contact.organizationName,
                    "Job Title" to contact.jobTitle,
                ),
            )
            // A null field becomes "", which splits to [""]. Blank pieces are filtered out, so the
            // list is empty and ValueSection shows one dash. For example, "555|  |777" gives two
            // rows, "555" and "777".
            ValueSection(
                "Phone Numbers",
                (contact.phoneNumbers ?: "").split("|").filter { it.isNotBlank() },
            )
            ValueSection(
                "Email Addresses",
                (contact.emailAddresses ?: "").split("|").filter { it.isNotBlank() },
            )
            // Blank or null notes give an empty list and therefore a single dash row.
            ValueSection("Notes", listOfNotNull(contact.notes?.takeIf { it.isNotBlank() }))
        }
    }
}

/** Read-only grouped section of labelled values; blank values show a dash. */
@Composable
private fun DetailSection(title: String, rows: List<Pair<String, String?>>) {
    // Each pair becomes one row lambda, and the label is always drawn even when the value is
    // missing.
    IosGroupedSection(title, rows = rows.map { (label, value) ->
        {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(label, color = IosColors.gray, fontSize = 15.sp)
                // isNullOrBlank covers null, empty and whitespace-only values. It also smart-casts
                // value to non-null for the else branch.
                if (value.isNullOrBlank()) {
                    Text("—", color = IosColors.gray, fontSize = 17.sp)
                } else {
                    Text(value, fontSize = 17.sp)
                }
            }
        }
    })
}

/** One plain text row per value (or a single "—" when empty), grouped. */
@Composable
private fun ValueSection(title: String, values: List<String?>, tint: Color? = IosColors.blue) {
    // An empty list becomes a single null, so the section always has at least one row. A null
    // value renders as a gray dash, while real values use tint, or onBackground when tint is null.
    val rows = values.ifEmpty { listOf(null) }
    IosGroupedSection(title, rows = rows.map { value ->
        {
            Text(
                text = value ?: "—",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .padding(horizontal = 20.dp, vertical = 11.dp),
                color = if (value == null) IosColors.gray
                        else (tint ?: MaterialTheme.colorScheme.onBackground),
                fontSize = 17.sp,
            )
        }
    })
}

/** iOS-style action tile: a tinted button with a label beneath (message,
 *  audio, video, mute). Disabled tiles render gray and ignore taps. */
@Composable
private fun ActionTile(
    icon: ImageVector,
    title: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The icon and label share one tint, so a disabled tile is gray throughout.
    val tint = if (enabled) IosColors.blue else IosColors.gray
    // clip comes before background and clickable, so the card color and the press ripple both stay
    // inside the rounded corners. padding comes last, so the whole tile remains clickable.
    Column(
        modifier = modifier
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(iosGroupedCard)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, because the text label beneath it already names the
        // action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Text(title, color = tint, fontSize = 12.sp)
    }
}

/**
 * Shows the contact card's embedded picture, falling back to the peer
 * profile's animated avatar, then to its emoji or the contact's initials on
 * the profile color or a gray gradient.
 */
@Composable
fun ContactCardAvatar(contact: Contact, size: Dp, profiles: ProfileStore?) {
    // Load the peer profile for this contact's Torravik ID.
    LaunchedEffect(profiles, contact.torravikId) {
        // The effect reruns when the store or the ID changes. Its result is not used here, because
        // the profile is read from peers below.
        profiles?.loadPeer(contact.torravikId)
    }
    // draft is null when there is no store or no entry for this ID, and every profile-based
    // fallback then drops out.
    val draft = profiles?.peers?.get(contact.torravikId)

    // The state starts as null and is re-produced when avatarData changes, so the fallbacks show
    // until decoding finishes. Empty data counts as no picture. Decoding runs on
    // Dispatchers.Default, off the main thread.
    val bitmap by produceState<Bitmap?>(null, contact.avatarData) {
        value = contact.avatarData?.takeIf { it.isNotEmpty() }?.let {
            withContext(Dispatchers.Default) { decodeAvatarBitmap(it) }
        }
    }

    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        val avatar = draft?.avatar
        val color = draft?.avatarColor?.let { hexColor(it) }
        val image = bitmap
        // Priority goes to the decoded card picture, then the profile's animated avatar, then a
        // filled circle. The bitmap uses Crop so it fills the circle without distortion.
        when {
            image != null -> Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
            avatar != null -> AnimatedImage(avatar, Modifier.size(size))
            else -> Box(
                modifier = Modifier
                    .size(size)
                    .then(
                        if (color != null) Modifier.background(color)
                        else Modifier.background(
                            Brush.verticalGradient(listOf(Color(0xFFA3A3A3), Color(0xFF7A7A7A)))
                        )
                    ),
                contentAlignment = Alignment.Center,
            ) {
                val emoji = draft?.avatarEmoji
                if (emoji != null) {
                    // Text scales with the avatar. At 100dp an emoji is 55sp, and initials at 0.4
                    // are 40sp.
                    Text(emoji, fontSize = (size.value * 0.55f).sp)
                } else {
                    // Initials appear only when the profile supplies no emoji.
                    val initials = contactInitials(contact)
                    Text(
                        initials,
                        color = Color.White,
                        fontSize = (size.value * 0.4f).sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/** Up-to-2-letter initials from a contact card's name fields, falling back
 *  to the first character of the Torravik ID when no name is set. */
fun contactInitials(contact: Contact): String {
    val letters = listOfNotNull(
        contact.givenName?.firstOrNull(),
        contact.familyName?.firstOrNull(),
    )
    // An empty given name yields no letter from firstOrNull, so it is dropped. For example, given
    // "ana" and no family name gives "A", and no names with an ID starting "q" gives "Q".
    val raw = if (letters.isEmpty()) contact.torravikId.take(1) else letters.joinToString("")
    // The result is upper-cased, so lowercase names still show capital initials.
    return raw.uppercase()
}
