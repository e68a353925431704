package org.torravik.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.TorravikAppViewModel
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosFormTextField
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.IosPageSheet
import org.torravik.ui.components.IosSheetHeader
import org.torravik.ui.components.torravikIdKeyboard

/**
 * "New Chat": the peer's Torravik ID, typed in ([value]) or picked from the contacts
 * ([onPickContact]); Create hands the trimmed ID to [onCreate].
 */
@Composable
fun NewChatSheet(
    @Suppress("UNUSED_PARAMETER") vm: TorravikAppViewModel,
    value: String,
    onValueChange: (String) -> Unit,
    onPickContact: () -> Unit,
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    IosPageSheet(
        onDismiss = onDismiss,
        header = {
            IosSheetHeader(
                title = "New Chat",
                onBack = onDismiss,
                trailingText = "Create",
                trailingEnabled = value.isNotBlank(),
                onTrailing = { onCreate(value.trim()) },
                trailingBold = true,
            )
        },
    ) {
        IosGroupedSection(
            footer = "Enter the Torravik ID of the person to write to, or choose a contact.",
            rows = listOf<@Composable () -> Unit>(
                {
                    IosFormTextField(
                        value = value,
                        onValueChange = onValueChange,
                        placeholder = "Torravik ID",
                        modifier = Modifier.testTag("newChat.id"),
                        keyboardOptions = torravikIdKeyboard,
                    )
                },
                {
                    Text(
                        "Choose from Contacts",
                        modifier = Modifier.fillMaxWidth().clickable(onClick = onPickContact)
                            .padding(horizontal = 20.dp, vertical = 11.dp),
                        color = IosColors.blue,
                        fontSize = 17.sp,
                    )
                },
            ),
        )
    }
}
