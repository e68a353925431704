/*
 * Renders one editable profile field as a row, with the text field filling the width and a
 * VisibilityMenu at the end. The row holds no state of its own: both controls rebuild the field
 * with copy and send it through onChange, so what appears is always the field the caller passes on
 * the next composition.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.torravik.profile.ProfileField
import org.torravik.profile.ProfileVisibility
import org.torravik.ui.components.IosFormTextField

// A single form row that pairs an editable text field for one profile
// field with a visibility menu, and reports each change back as an updated copy.
@Composable
internal fun FieldRow(
    title: String,
    field: ProfileField,
    keyboard: KeyboardType = KeyboardType.Text,
    onChange: (ProfileField) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the text field all width the menu box leaves, keeping the menu at the row's
        // end.
        Box(modifier = Modifier.weight(1f)) {
            // Each edit copies the field from this composition, so text changes keep the current
            // visibility and menu changes keep the text; the caller must pass the updated field
            // back, or the next edit starts from the old one.
            IosFormTextField(
                value = field.value,
                onValueChange = { onChange(field.copy(value = it)) },
                placeholder = title,
                keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            )
        }
        // The 12dp end padding holds the menu off the row's edge; the text field has no such
        // padding.
        Box(modifier = Modifier.padding(end = 12.dp)) {
            VisibilityMenu(
                visibility = field.visibility,
            ) { onChange(field.copy(visibility = it)) }
        }
    }
}
