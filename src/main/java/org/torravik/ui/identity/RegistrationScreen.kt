/*
 * Draws the registration flow, choosing what to show from vm.phase on every recomposition: a
 * username form, an email form, a waiting step with manual token entry, a redeeming spinner, the
 * issued credentials, or a failure with retry. User input goes back through vm properties and
 * through vm actions, each given the same connection. The screen never assigns vm.phase itself; it
 * only reflects it. Its one piece of local state, the acknowledgement that credentials were saved,
 * gates both the Done button and the Back button while credentials are on screen.
 */
package org.torravik.ui.identity

import android.content.ClipData
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torravik.sdk.IdentityConnection
import com.torravik.sdk.RegistrationResult
import kotlinx.coroutines.launch
import org.torravik.identity.RegistrationPhase
import org.torravik.identity.RegistrationViewModel
import org.torravik.identity.UsernameValidation
import org.torravik.ui.keepsKeyboard

/**
 * onDismiss is wired only to the top bar's Back button. onCompleted receives the same
 * RegistrationResult that the credentials step displayed, and only once the user has ticked the
 * acknowledgement.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun RegistrationScreen(
    vm: RegistrationViewModel,
    connection: IdentityConnection,
    onDismiss: () -> Unit,
    onCompleted: (RegistrationResult) -> Unit,
) {
    // Kept by remember in this composition rather than in the view model. It starts false and is
    // changed only by the checkbox inside Credentials.
    var savedAcknowledged by remember { mutableStateOf(false) }
    // Back is hidden while redeeming, and on the credentials step until the box is ticked. For
    // example, in CREDENTIALS with savedAcknowledged false the result is false, and after ticking
    // it is true. Every other phase allows it.
    val allowsDismiss = when (vm.phase) {
        RegistrationPhase.CREDENTIALS -> savedAcknowledged
        RegistrationPhase.REDEEMING -> false
        else -> true
    }

    // testTagsAsResourceId so testTag(...) values surface as Android viewIdResourceName.
    Scaffold(
        modifier = Modifier.semantics {
            testTagsAsResourceId = true
        },
        topBar = {
            TopAppBar(
                title = { Text("Register") },
                navigationIcon = {
                    if (allowsDismiss) {
                        TextButton(onClick = onDismiss) {
                            Text("Back")
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
        ) {
            when (vm.phase) {
                RegistrationPhase.USERNAME -> {
                    Text("Choose a username", style = MaterialTheme.typography.headlineSmall)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Each keystroke is passed through UsernameValidation.sanitizeInput before
                    // being stored, and the field displays vm.username, so the field shows the
                    // stored value rather than the raw input.
                    OutlinedTextField(
                        value = vm.username,
                        onValueChange = { vm.username = UsernameValidation.sanitizeInput(it) },
                        enabled = !vm.busy,
                        label = { Text("Username") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        modifier = Modifier
                            .keepsKeyboard()
                            .fillMaxWidth()
                            .testTag("reg.username.field"),
                    )
                    Text(
                        "Lowercase letters, digits, and '_' only",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Error(vm.error)
                    // Disabled while busy or while the username is blank. Because busy also
                    // disables the field, the username cannot change while a check is running.
                    Button(
                        onClick = { vm.checkUsername(connection) },
                        enabled = !vm.busy && vm.username.isNotBlank(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("reg.username.next"),
                    ) {
                        // While busy, the label is replaced by a small spinner inside the
                        // now-disabled button.
                        ActionLabel(vm.busy, "Next")
                    }
                }

                RegistrationPhase.EMAIL -> {
                    Text("Verify your email", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "We'll send a confirmation link to ${vm.username}'s account email.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Unlike the username field, the email text is stored exactly as typed.
                    OutlinedTextField(
                        value = vm.email,
                        onValueChange = { vm.email = it },
                        enabled = !vm.busy,
                        label = { Text("Email address") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier
                            .keepsKeyboard()
                            .fillMaxWidth()
                            .testTag("reg.email.field"),
                    )
                    Error(vm.error)
                    Button(
                        onClick = { vm.submitEmail(connection) },
                        enabled = !vm.busy && vm.email.isNotBlank(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("reg.email.send"),
                    ) {
                        ActionLabel(vm.busy, "Send confirmation link")
                    }
                }

                RegistrationPhase.WAITING_FOR_LINK -> {
                    Column(modifier = Modifier.testTag("reg.waitingForLink")) {
                        Text("Check your email", style = MaterialTheme.typography.headlineSmall)
                        Text(
                            "We sent a confirmation link to ${vm.email}. " +
                                "Open it on this device to finish creating your account.",
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        // Lets the user paste a link or token. The button below passes the text
                        // unchanged to vm.redeem and is enabled only when the text is not blank.
                        OutlinedTextField(
                            value = vm.manualLinkOrToken,
                            onValueChange = { vm.manualLinkOrToken = it },
                            label = { Text("Confirmation link or token") },
                            modifier = Modifier
                                .keepsKeyboard()
                                .fillMaxWidth(),
                        )
                        OutlinedButton(
                            onClick = { vm.redeem(connection, vm.manualLinkOrToken) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = vm.manualLinkOrToken.isNotBlank(),
                        ) {
                            Text("Redeem confirmation token")
                        }
                        // The error appears below the redeem button here, whereas the other forms
                        // place it above their action button.
                        Error(vm.error)
                    }
                }

                // Offers no input and, because allowsDismiss is false, no Back button, so nothing
                // on this screen can interrupt the redeem.
                RegistrationPhase.REDEEMING -> {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            Spacer(modifier = Modifier.height(12.dp))
                            Text("Confirming your account…")
                        }
                    }
                }

                RegistrationPhase.CREDENTIALS -> {
                    // Copying vm.result into a local lets the null check narrow its type, and the
                    // same instance is captured for onCompleted. When it is null, nothing is drawn
                    // below the app bar in this phase.
                    val result = vm.result
                    if (result != null) {
                        Credentials(
                            result = result,
                            saved = savedAcknowledged,
                            onSaved = { savedAcknowledged = it },
                            onDone = { onCompleted(result) },
                        )
                    }
                }

                RegistrationPhase.FAILED -> {
                    Error(vm.error)
                    // The vm::retry method reference is invoked directly, with no connection
                    // argument.
                    Button(onClick = vm::retry) { Text("Try again") }
                }
            }
        }
    }
}

/**
 * A 20dp spinner with a 2dp stroke fits in the button's content slot where the text would
 * otherwise be.
 */
@Composable
private fun ActionLabel(busy: Boolean, label: String) {
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Text(label)
    }
}

/**
 * Always ends with a 12dp spacer, so the gap before the next element is the same whether or not
 * there is an error. A non-null error adds 8dp of space and the message in the theme's error
 * colour before it.
 */
@Composable
private fun Error(error: String?) {
    if (error != null) {
        Spacer(modifier = Modifier.height(8.dp))
        Text(error, color = MaterialTheme.colorScheme.error)
    }
    Spacer(modifier = Modifier.height(12.dp))
}

@Composable
private fun Credentials(
    result: RegistrationResult,
    saved: Boolean,
    onSaved: (Boolean) -> Unit,
    onDone: () -> Unit,
) {
    // Read once here and handed to each Credential row, so all Copy buttons write to the same
    // clipboard.
    val clipboard = LocalClipboard.current

    // Scrollable so the three values, the warnings and the Done button all stay reachable on short
    // screens.
    Column(modifier = Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState())) {
        Text(
            "Save these now — they won't be shown again",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium,
        )
        Credential("Username", result.username, clipboard, "reg.credentials.username")
        Credential("Password", result.password, clipboard, "reg.credentials.password")
        Credential("Recovery codeword", result.codeword, clipboard, "reg.credentials.codeword")
        Text(
            "Without the recovery codeword and access to this email, the account cannot be recovered.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Toggling calls onSaved, which updates savedAcknowledged in RegistrationScreen. That one
        // value enables Done here and the Back button in the top bar. Unticking disables both
        // again.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = saved,
                onCheckedChange = onSaved,
                modifier = Modifier.testTag("reg.credentials.savedAck"),
            )
            Text("I've saved my password and codeword")
        }
        // Enabled only when saved is true, so onDone cannot fire before the acknowledgement.
        Button(
            onClick = onDone,
            enabled = saved,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("reg.credentials.done"),
        ) {
            Text("Done")
        }
    }
}

/**
 * label serves both as the visible caption and as the ClipData label. testTag is applied only to
 * the value text, so tests read the value itself.
 */
@Composable
private fun Credential(label: String, value: String, clipboard: Clipboard, testTag: String) {
    // The scope belongs to this row's composition, so a pending copy is cancelled if the row
    // leaves the screen.
    val scope = rememberCoroutineScope()
    Spacer(modifier = Modifier.height(12.dp))
    Text(label, style = MaterialTheme.typography.labelMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the value all remaining width, keeping the Copy button at the end of
        // the row. SelectionContainer allows manual selection as an alternative to Copy.
        SelectionContainer(Modifier.weight(1f)) {
            Text(value, modifier = Modifier.testTag(testTag))
        }
        TextButton(
            onClick = {
                scope.launch {
                    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(label, value)))
                }
            },
        ) {
            Text("Copy")
        }
    }
}
