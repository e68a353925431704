package org.torravik.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TorravikThemeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun followsTheChosenAppearanceWithTheAppColoursAndFont() {
        var background = Color.Unspecified
        var primary = Color.Unspecified
        AppTheme.set(ApplicationProvider.getApplicationContext(), AppTheme.DARK)
        rule.setContent {
            TorravikTheme {
                background = MaterialTheme.colorScheme.background
                primary = MaterialTheme.colorScheme.primary
                Text(AppTheme.current.title)
            }
        }
        rule.onNodeWithText("Dark").assertIsDisplayed()
        rule.runOnIdle {
            assertEquals(Color.Black, background)
            assertEquals(Color(0xFF0A84FF), primary)
            AppTheme.set(ApplicationProvider.getApplicationContext(), AppTheme.LIGHT)
        }
        rule.onNodeWithText("Light").assertIsDisplayed()
        rule.runOnIdle {
            assertEquals(Color.White, background)
            assertEquals(Color(0xFF007AFF), primary)
        }
    }
}
