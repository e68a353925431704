/*
 * Renders the Connect settings tab from the view model's state. When vm.connected is true it shows
 * account actions; otherwise it shows a sign-in form whose fields write straight into vm
 * properties. Every input is disabled while vm.isConnecting, so values cannot change mid-attempt.
 * The Sign In button first saves the address, a normalized username and the transport through
 * SettingsRepository, then calls vm.connect. One scroll state is shared by TrackScroll, the scroll
 * indicator and verticalScroll, so all three see the same position.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.ConnectionDefaults
import org.torravik.TorravikAppViewModel
import org.torravik.connect
import org.torravik.data.SettingsRepository
import org.torravik.logoutAndWipe
import org.torravik.ui.IosColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.LocalTopBarInset
import org.torravik.ui.TrackScroll
import org.torravik.ui.iosScrollPadding
import org.torravik.ui.components.IosButton
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.IosSegmentedControl
import org.torravik.ui.components.PasswordOutlinedTextField
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.components.torravikIdKeyboard

/**
 * Settings › Connect. Signed out: password sign-in with the username, password, server address
 * and transport, and ways to create an account or recover a forgotten password. Connected: the
 * account's password and email changes, and log out.
 */
@Composable
fun ConnectTabScreen(
    vm: TorravikAppViewModel,
    onCreateAccount: () -> Unit,
    onChangePassword: () -> Unit,
    onChangeEmail: () -> Unit,
    onForgotPassword: () -> Unit,
) {
    // The context is read during composition so the log-out and sign-in click lambdas can use it
    // later.
    val ctx = LocalContext.current
    // The state is remembered, so the scroll position survives recomposition.
    val sState = rememberScrollState(); TrackScroll(sState)
    // The padding comes after verticalScroll, so it is part of the scrolled content rather than a
    // fixed margin. The indicator takes its top and bottom insets from composition locals.
    Column(
        Modifier.fillMaxSize().iosScrollIndicator(sState, LocalTopBarInset.current, LocalBottomBarInset.current).verticalScroll(sState).padding(iosScrollPadding())
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The branch follows vm.connected on each recomposition; nothing in this screen sets that
        // value.
        if (vm.connected) {
            // The header shows vm.selfId, the same property the signed-out username field edits.
            IosGroupedSection(
                header = "Signed in as ${vm.selfId}",
                rows = listOf<@Composable () -> Unit>(
                    { ConnectRow("Change Password", IosColors.blue, onChangePassword) },
                    { ConnectRow("Change Email", IosColors.blue, onChangeEmail) },
                ),
            )
            // Log Out sits in its own section in red and calls logoutAndWipe with the context
            // captured above.
            IosGroupedSection(rows = listOf<@Composable () -> Unit>({ ConnectRow("Log Out", IosColors.red) { vm.logoutAndWipe(ctx) } }))
        } else {
            // "auto" leaves the port to the server; the others take their default port.
            val transports = listOf("auto") + ConnectionDefaults.portForTransport.keys
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each keystroke is stored in vm.selfId as typed; only the copy saved to settings
                // at sign-in is trimmed and lowercased, e.g. " Ann " is saved as "ann".
                OutlinedTextField(
                    value = vm.selfId,
                    onValueChange = { vm.selfId = it },
                    modifier = Modifier.fillMaxWidth().testTag("connect.username"),
                    enabled = !vm.isConnecting,
                    label = { Text("Username") },
                    keyboardOptions = torravikIdKeyboard,
                    singleLine = true,
                )
                PasswordOutlinedTextField(
                    value = vm.password,
                    onValueChange = { vm.password = it },
                    modifier = Modifier.fillMaxWidth().testTag("connect.password"),
                    label = { Text("Password") },
                    enabled = !vm.isConnecting,
                )
                // The Uri keyboard and disabled autocorrect keep the keyboard from altering the
                // typed address.
                OutlinedTextField(
                    value = vm.addr,
                    onValueChange = { vm.addr = it; vm.markAddrManuallyEdited(it) },
                    modifier = Modifier.fillMaxWidth().testTag("connect.address"),
                    enabled = !vm.isConnecting,
                    label = { Text("Server") },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
                Text("Transport", color = IosColors.gray, fontSize = 13.sp)
                // If vm.transport is not among transports, indexOf gives -1, and that value is
                // passed as the selected index.
                IosSegmentedControl(transports, transports.indexOf(vm.transport), { vm.selectTransport(transports[it]) })
                // The error text appears only while connectError is non-null.
                vm.connectError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // While connecting, the title is empty and a spinner fills the trailing slot.
                // Because enabled is false during that time, a second tap cannot start another
                // attempt.
                IosButton(
                    title = if (vm.isConnecting) "" else "Sign In",
                    onClick = {
                        // The choices are kept for the next start, which reconnects with the
                        // session the sign-in stores.
                        SettingsRepository(ctx).saveSettings(vm.addr, vm.selfId.trim().lowercase(), vm.transport, vm.skipTls, true, true)
                        vm.connect(ctx)
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("connect.signIn"),
                    enabled = !vm.isConnecting,
                    trailing = if (vm.isConnecting) {
                        { CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) }
                    } else null,
                )
                // Both links stay tappable during a connect attempt, since neither checks
                // isConnecting.
                TextButton(onClick = onForgotPassword) { Text("Forgot Password?", color = IosColors.blue) }
                TextButton(onClick = onCreateAccount) { Text("Create Account", color = IosColors.blue) }
            }
        }
    }
}

/** A tappable grouped row in [color]. */
@Composable
private fun ConnectRow(title: String, color: Color, onClick: () -> Unit) {
    // fillMaxWidth comes before clickable, and padding comes after it, so the whole padded row
    // width is the tap target.
    Text(
        title,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 11.dp),
        color = color,
        fontSize = 17.sp,
    )
}
