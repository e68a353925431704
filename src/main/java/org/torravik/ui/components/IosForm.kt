package org.torravik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.ui.IosColors
import org.torravik.ui.icons.TorravikIcons
import org.torravik.ui.keepsKeyboard

/** iOS systemGray6. */
val iosGray6: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF1C1C1E else 0xFFF2F2F7)

/** iOS systemGroupedBackground: behind grouped sections. */
val iosGroupedBackground: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF000000 else 0xFFF2F2F7)

/** iOS secondarySystemGroupedBackground: the cards of grouped sections. */
val iosGroupedCard: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF1C1C1E else 0xFFFFFFFF)

/** iOS separator: hairlines between rows. */
val iosSeparator: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0x99545458 else 0x4A3C3C43)

/** Keyboard for Torravik IDs: plain ASCII, no capitals or autocorrection. */
val torravikIdKeyboard = KeyboardOptions(
    capitalization = KeyboardCapitalization.None,
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Ascii,
    imeAction = ImeAction.Done,
)

/**
 * iOS inset grouped section: an optional [header] caption, the [rows] on a rounded card of
 * [background] with hairlines between them (each at least [rowMinHeight] tall), and an optional
 * [footer] caption.
 */
@Composable
fun IosGroupedSection(
    header: String? = null,
    footer: String? = null,
    rows: List<@Composable () -> Unit>,
    background: Color = iosGroupedCard,
    rowMinHeight: Dp = 44.dp,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        if (header != null) {
            Text(
                header.uppercase(),
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
                color = IosColors.gray,
                fontSize = 13.sp,
            )
        }
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(background)) {
            rows.forEachIndexed { index, row ->
                Box(Modifier.fillMaxWidth().heightIn(min = rowMinHeight), contentAlignment = Alignment.CenterStart) {
                    row()
                }
                if (index < rows.lastIndex) {
                    HorizontalDivider(Modifier.padding(start = 20.dp), thickness = 0.5.dp, color = iosSeparator)
                }
            }
        }
        if (footer != null) {
            Text(
                footer,
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
                color = IosColors.gray,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Borderless text field filling a grouped row, with the [placeholder] shown while empty. It is
 * one line unless [minHeight] makes room for more.
 */
@Composable
fun IosFormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    minHeight: Dp = 44.dp,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .keepsKeyboard()
            .padding(horizontal = 20.dp, vertical = 11.dp),
        enabled = enabled,
        singleLine = minHeight <= 44.dp,
        keyboardOptions = keyboardOptions,
        textStyle = TextStyle(
            color = if (enabled) MaterialTheme.colorScheme.onBackground else IosColors.gray,
            fontSize = 17.sp,
        ),
        cursorBrush = SolidColor(IosColors.blue),
        decorationBox = { field ->
            Box {
                if (value.isEmpty()) Text(placeholder, color = IosColors.gray.copy(alpha = 0.6f), fontSize = 17.sp)
                field()
            }
        },
    )
}

/** A titled card with an [icon], holding [content] in a column. */
@Composable
fun IosSectionCard(
    title: String,
    icon: ImageVector? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(iosGroupedCard).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = IosColors.blue)
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        content()
    }
}

/** Caption over a run of list rows. */
@Composable
fun IosSectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp),
        color = IosColors.gray,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Centred placeholder for an empty list: [icon], bold [title] and grey [body]. */
@Composable
fun IosEmptyState(icon: ImageVector, title: String, body: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(34.dp), tint = IosColors.gray)
        Text(title, color = IosColors.gray, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = IosColors.gray, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Outlined password field whose text is hidden until the eye button shows it. [keepsKeyboard]
 * exempts it from tap-to-dismiss-keyboard.
 */
@Composable
fun PasswordOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    keepsKeyboard: Boolean = false,
) {
    var shown by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = if (keepsKeyboard) modifier.keepsKeyboard() else modifier,
        enabled = enabled,
        label = label,
        singleLine = singleLine,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { shown = !shown }) {
                Icon(
                    if (shown) TorravikIcons.VisibilityOff else TorravikIcons.Visibility,
                    contentDescription = if (shown) "Hide" else "Show",
                )
            }
        },
    )
}
