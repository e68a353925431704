package org.torravik.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import org.torravik.R

/**
 * The app's Material theme: light or dark as [AppTheme.current] says (System follows the
 * device), the brand colours of `res/values/colors.xml` and the Inter font throughout.
 */
@Composable
fun TorravikTheme(content: @Composable () -> Unit) {
    val dark = when (AppTheme.current) {
        AppTheme.SYSTEM -> isSystemInDarkTheme()
        AppTheme.LIGHT -> false
        AppTheme.DARK -> true
    }
    val colors = if (dark) {
        darkColorScheme(primary = colorResource(R.color.torravik_primary_dark), background = Color.Black)
    } else {
        lightColorScheme(
            primary = colorResource(R.color.torravik_primary),
            background = colorResource(R.color.torravik_background),
        )
    }
    val inter = FontFamily(Font(R.font.inter), Font(R.font.inter_italic, style = FontStyle.Italic))
    val t = Typography()
    fun TextStyle.inter() = copy(fontFamily = inter)
    val typography = Typography(
        displayLarge = t.displayLarge.inter(), displayMedium = t.displayMedium.inter(),
        displaySmall = t.displaySmall.inter(), headlineLarge = t.headlineLarge.inter(),
        headlineMedium = t.headlineMedium.inter(), headlineSmall = t.headlineSmall.inter(),
        titleLarge = t.titleLarge.inter(), titleMedium = t.titleMedium.inter(),
        titleSmall = t.titleSmall.inter(), bodyLarge = t.bodyLarge.inter(),
        bodyMedium = t.bodyMedium.inter(), bodySmall = t.bodySmall.inter(),
        labelLarge = t.labelLarge.inter(), labelMedium = t.labelMedium.inter(),
        labelSmall = t.labelSmall.inter(),
    )
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}
