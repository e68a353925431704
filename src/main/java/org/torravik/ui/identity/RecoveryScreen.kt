/*
 * Draws a multi-step account recovery flow, and the step shown comes entirely from vm.phase. Each
 * branch binds its input fields to properties on the view model and sends button presses to
 * view-model methods, passing connection along; changing phase is left to those methods. One route
 * asks for an email address, then a recovery phrase, then waits for a reset link that can be
 * pasted in and redeemed. The other asks for a username and recovery phrase together. In the
 * CREDENTIALS phase vm.result is shown through Credentials, and a local saved flag controls both
 * the Continue button and whether Back is offered.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torravik.sdk.IdentityConnection
import com.torravik.sdk.RegistrationResult
import kotlinx.coroutines.launch
import org.torravik.identity.RecoveryPhase
import org.torravik.identity.RecoveryViewModel
import org.torravik.ui.components.PasswordOutlinedTextField
import org.torravik.ui.icons.TorravikIcons
import org.torravik.ui.keepsKeyboard

/**
 * The account-recovery surface.
 *
 * Offers a choice of recovery method: email, or recovery codeword by
 * username. Success ends on a credentials-style reveal screen with the
 * freshly rotated password/codeword; the rotation signs out every other
 * session.
 */
@Composable
fun RecoveryScreen(
    vm: RecoveryViewModel,
    connection: IdentityConnection,
    /** Return to sign-in. Hidden while redeeming and while the rotated credentials are not yet saved. */
    onDismiss: () -> Unit,
    /** Recovery succeeded; advance to the app with these fresh credentials. */
    onCompleted: (RegistrationResult) -> Unit,
) {
    // Held in composition rather than on the view model, it starts false and only the checkbox in
    // Credentials changes it. Both canDismiss and the Continue button read it, and nothing here
    // resets it when the phase changes.
    var saved by remember { mutableStateOf(false) }

    // Dismissing before the rotated credentials are saved would lose them.
    val canDismiss = vm.phase != RecoveryPhase.REDEEMING && (vm.phase != RecoveryPhase.CREDENTIALS || saved)

    // Setting testTagsAsResourceId exposes every testTag string below as a resource id, so UI
    // Automator-style tools can find these elements.
    Scaffold(
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    if (canDismiss) {
                        // The navigation slot is left empty rather than holding a disabled button.
                        // In REDEEMING, canDismiss is false. In CREDENTIALS with saved false it is
                        // true && false = false, and it becomes true once the box is ticked. In
                        // every other phase it is true.
                        TextButton(onClick = onDismiss) {
                            Text("Back")
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp)) {
            // The branch is chosen again on each recomposition, so the screen shows whatever step
            // vm.phase names at that moment.
            when (vm.phase) {
                // Both buttons pass method references with no arguments; neither takes the
                // connection, so choosing a method does no network work here.
                RecoveryPhase.CHOOSE_METHOD -> {
                    Text("How do you want to recover your account?", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(
                        onClick = vm::chooseEmailMethod,
                        modifier = Modifier.fillMaxWidth().testTag("recovery.method.email"),
                    ) {
                        Text("Recover with email address")
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = vm::chooseCodewordMethod,
                        modifier = Modifier.fillMaxWidth().testTag("recovery.method.codeword"),
                    ) {
                        Text("Recover with recovery codeword")
                    }
                }

                RecoveryPhase.EMAIL -> {
                    Text("Enter your account's email address", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "If it matches an account, you'll be asked for your recovery phrase next.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The field is disabled while vm.busy is true, so the address can't change
                    // while a request made with it is still running.
                    OutlinedTextField(
                        value = vm.email,
                        onValueChange = { vm.email = it },
                        modifier = Modifier.keepsKeyboard().fillMaxWidth().testTag("recovery.email.field"),
                        enabled = !vm.busy,
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                    // Error always adds a trailing 12dp spacer, even when there is no message, so
                    // the button keeps the same gap either way.
                    Error(vm.error)
                    // The button needs non-whitespace input as well as an idle view model: an
                    // email of "   " is blank, so Continue stays disabled.
                    Button(
                        onClick = { vm.startRecovery(connection) },
                        modifier = Modifier.fillMaxWidth().testTag("recovery.continue"),
                        enabled = !vm.busy && vm.email.isNotBlank(),
                    ) {
                        // While busy the label is swapped for a small spinner, and the button
                        // stays disabled by the same busy flag.
                        ActionLabel(vm.busy, "Continue")
                    }
                }

                RecoveryPhase.CODEWORD -> {
                    Text("Enter your recovery phrase", style = MaterialTheme.typography.headlineSmall)
                    // The same sentence whether or not the codeword matches.
                    Text(
                        "We'll send a password-reset link to ${vm.maskedHint} if it matches this phrase.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Unlike the plain text fields, this component takes keepsKeyboard as a
                    // parameter instead of the keepsKeyboard() modifier.
                    PasswordOutlinedTextField(
                        value = vm.codeword,
                        onValueChange = { vm.codeword = it },
                        modifier = Modifier.fillMaxWidth().testTag("recovery.codeword.field"),
                        label = { Text("Recovery phrase") },
                        enabled = !vm.busy,
                        keepsKeyboard = true,
                    )
                    Error(vm.error)
                    // Sending needs a non-blank codeword and an idle view model; the phrase is
                    // read from vm.codeword inside confirmRecovery, not passed in.
                    Button(
                        onClick = { vm.confirmRecovery(connection) },
                        modifier = Modifier.fillMaxWidth().testTag("recovery.confirm"),
                        enabled = !vm.busy && vm.codeword.isNotBlank(),
                    ) {
                        ActionLabel(vm.busy, "Send Reset Link")
                    }
                }

                // In this phase neither the manual entry field nor its button checks vm.busy; the
                // button is gated only on non-blank text.
                RecoveryPhase.WAITING_FOR_LINK -> {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 24.dp).testTag("recovery.waitingForLink"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = TorravikIcons.Email,
                            contentDescription = null,
                            modifier = Modifier.size(44.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(16.dp))
                        Text("Check your email", style = MaterialTheme.typography.headlineSmall)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "If that email and recovery phrase matched an account, a password-reset link " +
                                "is on its way. Open it on this device to finish.",
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                        Error(vm.error)
                        Spacer(Modifier.height(18.dp))
                        // Manual entry of the reset link or its token.
                        OutlinedTextField(
                            value = vm.manualLinkOrToken,
                            onValueChange = { vm.manualLinkOrToken = it },
                            modifier = Modifier.keepsKeyboard().fillMaxWidth(),
                            label = { Text("Reset link or token") },
                        )
                        // The text is handed to redeem exactly as typed, whether it is a full link
                        // or a bare token; telling them apart happens in redeem.
                        OutlinedButton(
                            onClick = { vm.redeem(connection, vm.manualLinkOrToken) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = vm.manualLinkOrToken.isNotBlank(),
                        ) {
                            Text("Reset Password")
                        }
                    }
                }

                // This phase shows no inputs, and canDismiss is false here, so there is no Back
                // button until the phase changes.
                RecoveryPhase.REDEEMING -> {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(12.dp))
                            Text("Resetting your password…")
                        }
                    }
                }

                // This route needs no email step: both the username and the phrase are entered on
                // one page and submitted together.
                RecoveryPhase.CODEWORD_DIRECT -> {
                    Text("Enter your username and recovery phrase", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Your recovery phrase alone proves this account is yours — no email needed.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // KeyboardType.Ascii asks the soft keyboard for an ASCII layout; it does not
                    // filter what can be typed or pasted.
                    OutlinedTextField(
                        value = vm.username,
                        onValueChange = { vm.username = it },
                        modifier = Modifier.keepsKeyboard().fillMaxWidth().testTag("recovery.username.field"),
                        enabled = !vm.busy,
                        label = { Text("Username") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    PasswordOutlinedTextField(
                        value = vm.directCodeword,
                        onValueChange = { vm.directCodeword = it },
                        modifier = Modifier.fillMaxWidth().testTag("recovery.directCodeword.field"),
                        label = { Text("Recovery phrase") },
                        enabled = !vm.busy,
                        keepsKeyboard = true,
                    )
                    Error(vm.error)
                    // All three conditions must hold: for example, username "ana" with an empty
                    // phrase leaves the button disabled.
                    Button(
                        onClick = { vm.recoverByCodewordDirect(connection) },
                        modifier = Modifier.fillMaxWidth().testTag("recovery.direct.confirm"),
                        enabled = !vm.busy && vm.username.isNotBlank() && vm.directCodeword.isNotBlank(),
                    ) {
                        ActionLabel(vm.busy, "Recover Account")
                    }
                }

                RecoveryPhase.CREDENTIALS -> {
                    // If the phase is CREDENTIALS but vm.result is null, this branch draws
                    // nothing. Back is also hidden then unless saved is already true.
                    vm.result?.let { result ->
                        // `result` is a fresh set of credentials; the old
                        // password and codeword no longer work.
                        Credentials(
                            result = result,
                            saved = saved,
                            onSaved = { saved = it },
                            onDone = { onCompleted(result) },
                        )
                    }
                }

                // A failure shows the stored message above a single retry action, and Back is
                // available because canDismiss is true in this phase.
                RecoveryPhase.FAILED -> {
                    Error(vm.error)
                    Button(onClick = vm::retry) { Text("Try again") }
                }
            }
        }
    }
}

/** Spinner while busy, otherwise the label. */
@Composable
private fun ActionLabel(busy: Boolean, label: String) {
    // The 20dp spinner with a 2dp stroke sits inside the button in place of the text, rather than
    // at the default indicator size.
    if (busy) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) else Text(label)
}

/**
 * With a null error this draws only a 12dp spacer. With a message it draws an 8dp spacer, the
 * message in the theme's error colour, then the 12dp spacer.
 */
@Composable
private fun Error(error: String?) {
    error?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * The rotated credentials, each with a copy button, and the acknowledgement
 * checkbox that enables Continue.
 */
@Composable
private fun Credentials(
    result: RegistrationResult,
    saved: Boolean,
    onSaved: (Boolean) -> Unit,
    onDone: () -> Unit,
) {
    // The clipboard is read once here and handed to every Credential, so all three copy buttons
    // write to the same clipboard.
    val clipboard = LocalClipboard.current
    // The column scrolls because the three values, the notice, the checkbox and the button can be
    // taller than the space left under the top bar.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text("Save these now — they won't be shown again", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)

        // Username, password and codeword are shown in that fixed order, each with its own test
        // tag under the recovery.credentials prefix.
        Credential("Username", result.username, clipboard, "recovery.credentials.username")
        Credential("Password", result.password, clipboard, "recovery.credentials.password")
        Credential("Recovery codeword", result.codeword, clipboard, "recovery.credentials.codeword")
        Text(
            "This is a new password and a new recovery codeword — the old ones no longer work, " +
                "and every other signed-in device was signed out.",
            style = MaterialTheme.typography.bodySmall,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox's new value goes straight to onSaved. Unticking it sets saved back to
            // false, which disables Continue and hides Back again.
            Checkbox(
                checked = saved,
                onCheckedChange = onSaved,
                modifier = Modifier.testTag("recovery.credentials.savedAck"),
            )
            Text("I've saved my password and codeword")
        }

        // onDone only calls onCompleted with this same result, and it can only be pressed while
        // saved is true.
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().testTag("recovery.credentials.done"),
            enabled = saved,
        ) {
            Text("Continue")
        }
    }
}

/** One selectable credential with a copy button. */
@Composable
private fun Credential(label: String, value: String, clipboard: Clipboard, testTag: String) {
    // Each Credential gets its own coroutine scope tied to its place in the composition, because
    // setClipEntry is a suspend function and can't be called directly from onClick.
    val scope = rememberCoroutineScope()
    Spacer(Modifier.height(12.dp))
    Text(label, style = MaterialTheme.typography.labelMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the value all the row width the Copy button doesn't need.
        // SelectionContainer lets the user select the value by hand as well as copy it with the
        // button.
        SelectionContainer(Modifier.weight(1f)) {
            Text(value, modifier = Modifier.testTag(testTag))
        }
        // The label becomes the clip's description label and the value is the plain-text content,
        // so each copy replaces whatever was on the clipboard before.
        TextButton(onClick = { scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(label, value))) } }) {
            Text("Copy")
        }
    }
}
