package org.torravik.ui.connect

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.torravik.TorravikAppViewModel
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp") // a phone's height, where the About page fits
class ConnectScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aboutShowsTheBuildAndOpensThePrivacyPolicy() {
        var opened = 0
        rule.setContent { AboutScreen(onPrivacyPolicy = { opened++ }) }
        rule.onNodeWithText("Version").assertExists()
        rule.onNodeWithTag("about.privacyPolicy").performClick()
        rule.runOnIdle { assertEquals(1, opened) }
    }

    @Test
    fun privacyPolicyLoadsTheBundledPageWithTheLightStyles() {
        rule.setContent { MaterialTheme(lightColorScheme()) { PrivacyPolicyScreen() } }
        rule.waitForIdle()
        fun View.webViews(): List<WebView> =
            if (this is WebView) listOf(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).webViews() } }.orEmpty()
        val page = shadowOf(rule.activity.window.decorView.webViews().single()).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertTrue(page.data.contains("<h1>Privacy Policy</h1>"))
        assertTrue(page.data.contains("body{background:#fff}"))
    }

    @Test
    fun changeEmailAsksTheServerAndConfirmsTheSentLink() {
        val vm = TorravikAppViewModel()
        var dismissed = 0
        rule.setContent { ChangeEmailScreen(vm) { dismissed++ } }
        rule.onNodeWithText("Change email").assertExists()
        rule.onNodeWithTag("changeEmail.newEmail.field").performTextInput("new@example.org")
        rule.onNodeWithTag("changeEmail.codeword.field").performTextInput("apple pear")
        rule.onNodeWithTag("changeEmail.submit").performClick()
        rule.onNodeWithText("Not connected to the server").assertExists()
        rule.runOnIdle { vm.changeEmailSucceeded = true }
        rule.onNodeWithText("Check the new address").assertExists()
        rule.onNodeWithTag("changeEmail.done").performClick()
        rule.runOnIdle { assertEquals(1, dismissed); assertFalse(vm.changeEmailSucceeded) }
    }
}
