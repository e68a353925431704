package org.torravik.ui.screens

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.torravik.TorravikAppViewModel
import org.torravik.data.MessageReactions
import org.torravik.data.SettingsRepository
import org.torravik.ui.AppTheme

/** The settings sub-pages, each opened on its own as the hub shows it. */
@RunWith(AndroidJUnit4::class)
class SettingsPagesTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun appearanceSwitchesTheTheme() {
        rule.setContent { AppearanceScreen() }
        rule.onNodeWithText("System").assertExists()
        rule.onNodeWithTag("appearance.dark").performClick()
        rule.runOnIdle { assertEquals(AppTheme.DARK, AppTheme.current) }
        AppTheme.set(context, AppTheme.SYSTEM)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // room for every row
    fun reactionsSaveTheDefaultReaction() {
        val pick = MessageReactions.QUICK[2]
        rule.setContent { ReactionSettingsScreen() }
        rule.onNodeWithText("Default Reaction", substring = true, ignoreCase = true).assertExists()
        rule.onNodeWithTag("reactions.default.$pick").performClick()
        rule.runOnIdle { assertEquals(pick, SettingsRepository(context).defaultReaction) }
        rule.onNodeWithTag("reactions.default.other").performClick()
        rule.onNodeWithText("Reaction").assertExists()
    }

    @Test
    fun soundsTurnTheNotificationSoundOff() {
        rule.setContent { SoundSettingsScreen() }
        rule.onNodeWithText("Notification sound").assertExists()
        rule.onAllNodes(isToggleable()).onFirst().performClick().assertIsOff()
        rule.runOnIdle { assertFalse(SettingsRepository(context).isSoundEnabled()) }
    }

    @Test
    fun diagnosticsShowsThePermissionsAndPicksTheEncoding() {
        rule.setContent { DiagnosticsTabScreen() }
        rule.onNodeWithText("Permissions").assertExists()
        rule.onNodeWithText("Opus encoded").performClick()
        rule.onNodeWithText("Full pipeline", substring = true).assertExists()
    }

    @Test
    fun logsShowTheActivityAndDebugLinesAndClearThem() {
        val vm = TorravikAppViewModel()
        vm.logLines += "connected to relay"
        rule.setContent { LogsTabScreen(vm) }
        rule.onNodeWithText("connected to relay").assertExists()
        rule.onNodeWithText("Debug").performClick()
        rule.onNodeWithText("Debug logs will appear here when debug mode is ON.").assertExists()
        rule.onNodeWithText("Clear Logs").performClick()
        rule.runOnIdle { assertTrue(vm.logLines.isEmpty()) }
    }

    @Test
    fun privacyTurnsReadReceiptsOff() {
        val vm = TorravikAppViewModel()
        rule.setContent { PrivacySettingsScreen(vm) }
        rule.onNodeWithText("Read Receipts").assertExists()
        rule.onNodeWithTag("privacy.readReceipts").performClick()
        rule.runOnIdle { assertFalse(vm.readReceiptsEnabled) }
        assertFalse(SettingsRepository(context).isReadReceiptsEnabled)
    }
}
