/*
 * Shows a grouped list with one tappable row per AppTheme entry, in the enum's declaration order,
 * under the top bar inset. Tapping a row passes the Android context and that row's theme to
 * AppTheme.set. The row whose theme equals AppTheme.current shows a blue check mark. Each row's
 * test tag is built from its lowercased enum name.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.ui.AppTheme
import org.torravik.ui.IosColors
import org.torravik.ui.LocalTopBarInset
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.icons.TorravikIcons

@Composable
fun AppearanceScreen() {
    // The context is read here, in composable scope, because the clickable lambda runs outside
    // composition, where LocalContext.current cannot be read.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = LocalTopBarInset.current),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(20.dp))
        // Each theme is mapped to a composable lambda, so the section gets one row per entry.
        IosGroupedSection(
            footer = "System follows your phone's setting.",
            rows = AppTheme.entries.map { theme ->
                {
                    // The clickable comes before the horizontal padding, so the whole row is the
                    // tap target, padding included. For example, an entry named NIGHT_MODE would
                    // be tagged appearance.night_mode.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickable { AppTheme.set(context, theme) }
                            .padding(horizontal = 20.dp)
                            .testTag("appearance.${theme.name.lowercase()}"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the title all leftover width, which pushes the check to
                        // the end of the row.
                        Text(text = theme.title, fontSize = 17.sp, modifier = Modifier.weight(1f))
                        // Only a theme equal to AppTheme.current gets the check. If no entry
                        // matches, no row shows one.
                        if (theme == AppTheme.current) {
                            Icon(
                                imageVector = TorravikIcons.Check,
                                contentDescription = "Selected",
                                tint = IosColors.blue,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
            },
        )
    }
}
