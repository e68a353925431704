/*
 * Shows a sheet where the user edits a message's text and saves the trimmed result. The draft is
 * held in local state, and the trimmed draft decides whether the header's Save action is enabled.
 * The text field asks for focus once, when the sheet first appears. Saving calls onSave with the
 * trimmed text and then onDismiss, in that order.
 */
package org.torravik.ui.chats

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.torravik.ui.IosColors
import org.torravik.ui.components.IosPageSheet
import org.torravik.ui.components.IosSheetHeader
import org.torravik.ui.components.iosPlainSheetBackground

/**
 * The remember call has no key, so a different originalText passed later does not replace a draft
 * already being edited.
 */
@Composable
internal fun EditMessageSheet(
    originalText: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once with the original text.
    val text = remember { mutableStateOf(originalText) }
    // This is worked out again on every recomposition. It is both compared and saved, so leading
    // and trailing whitespace never reaches onSave. For example, if originalText is "hi " and is
    // left as it is, the trimmed "hi" differs from it and Save stays enabled.
    val trimmed = text.value.trim()
    val focusRequester = remember { FocusRequester() }
    // This is keyed on Unit, so focus is requested only when the sheet first enters composition,
    // not again after each keystroke.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // onDone is remembered with onSave, trimmed and onDismiss as keys, so a new callback is built
    // only when the text or a handler changes.
    IosPageSheet(
        onDismiss = onDismiss,
        containerColor = iosPlainSheetBackground,
        header = {
            // Saving is only allowed for a non-empty text that differs from the original.
            val canSave = trimmed.isNotEmpty() && trimmed != originalText
            val onDone = remember(onSave, trimmed, onDismiss) { { onSave(trimmed); onDismiss() } }
            IosSheetHeader(
                "Edit Message",
                onDismiss,
                "Save",
                canSave,
                onDone,
                showDivider = true,
            )
        },
        content = {
            BasicTextField(
                value = text.value,
                onValueChange = remember { { text.value = it } },
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                ),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .focusRequester(focusRequester)
                    .testTag("editMessage.text"),
                cursorBrush = SolidColor(IosColors.blue),
            )
        },
    )
}
