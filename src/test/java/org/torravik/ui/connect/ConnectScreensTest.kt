/*
 * Checks the change-email screen hosted in a plain ComponentActivity: with a view model this test
 * never connects, filling the new-address and codeword fields and pressing submit must bring up
 * the not-connected message.
 */
package org.torravik.ui.connect

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.TorravikAppViewModel

@RunWith(AndroidJUnit4::class)
class ConnectScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun changeEmailWithoutAConnectionSaysSo() {
        val vm = TorravikAppViewModel()
        rule.setContent { ChangeEmailScreen(vm) {} }
        rule.onNodeWithTag("changeEmail.newEmail.field").performTextInput("new@example.org")
        rule.onNodeWithTag("changeEmail.codeword.field").performTextInput("apple pear")
        rule.onNodeWithTag("changeEmail.submit").performClick()
        // The message is matched by exact text, so any change to its wording fails this test.
        rule.onNodeWithText("Not connected to the server").assertExists()
    }
}
