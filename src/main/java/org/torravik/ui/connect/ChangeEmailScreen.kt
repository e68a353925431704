/*
 * A Compose screen for requesting a new account email. The typed email and codeword live in local
 * remembered state, while the in-flight, error and success flags are read from the view model. The
 * submit button passes both values to vm.changeEmail. The view model's changeEmailSucceeded flag
 * chooses between the form and the SuccessContent panel. The Done action clears that flag before
 * calling onDismiss.
 */
package org.torravik.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.torravik.TorravikAppViewModel
import org.torravik.changeEmail
import org.torravik.ui.keepsKeyboard
import org.torravik.ui.components.PasswordOutlinedTextField

/**
 * Screen to change the account's email address. A confirmation link is sent to the new
 * address; the account keeps its current address until that link is opened.
 */
@Composable
fun ChangeEmailScreen(vm: TorravikAppViewModel, onDismiss: () -> Unit) {
    // Both inputs are held with remember rather than in the view model, so they survive
    // recomposition but not a configuration change. They also stay composed while the success
    // panel shows.
    var email by remember { mutableStateOf("") }
    var codeword by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Change email") },
                navigationIcon = { TextButton(onClick = onDismiss) { Text("Close") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (vm.changeEmailSucceeded) {
                SuccessContent(
                    "Check the new address",
                    "Open the confirmation link we sent to finish changing your email. This account " +
                        "keeps its current address until you do.",
                ) {
                    // The flag lives on the view model, not in this composable, so it is reset
                    // before leaving. Otherwise it would still read true the next time this screen
                    // is shown, and the success panel would appear in place of the form.
                    vm.changeEmailSucceeded = false
                    onDismiss()
                }
            } else {
                Text(
                    text = "Enter the new email address and your recovery phrase. We'll send a confirmation " +
                        "link to the new address — your account keeps the old one until you open it.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))

                // Both fields are disabled while isChangingEmail is true, so the text cannot
                // change while a request using it is running.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.keepsKeyboard().fillMaxWidth().testTag("changeEmail.newEmail.field"),
                    enabled = !vm.isChangingEmail,
                    label = { Text("New email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                PasswordOutlinedTextField(
                    value = codeword,
                    onValueChange = { codeword = it },
                    modifier = Modifier.fillMaxWidth().testTag("changeEmail.codeword.field"),
                    label = { Text("Codeword") },
                    enabled = !vm.isChangingEmail,
                    singleLine = true,
                )

                // The error line shows only while the view model holds a non-null message. Its
                // wording comes entirely from the view model.
                vm.changeEmailError?.let { err ->
                    Spacer(Modifier.height(8.dp))
                    Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }

                Spacer(Modifier.height(16.dp))
                val canSubmit = !vm.isChangingEmail && email.isNotBlank() && codeword.isNotBlank()
                Button(
                    onClick = { vm.changeEmail(email, codeword) },
                    modifier = Modifier.fillMaxWidth().testTag("changeEmail.submit"),
                    enabled = canSubmit,
                ) {
                    // While a request runs, the spinner replaces the label and canSubmit is false,
                    // so a second tap cannot start a duplicate request.
                    if (vm.isChangingEmail) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Text("Send confirmation link")
                }
            }
        }
    }
}

/** A finished request: [title], [message] and a Done button that runs [onDone]. */
@Composable
internal fun SuccessContent(title: String, message: String, onDone: () -> Unit) {
    // Emits bare content with no container of its own, so the caller's Column supplies the layout.
    Text(title, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(8.dp))
    Text(message, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(16.dp))
    // The Done button always carries the changeEmail.done test tag, whichever screen calls this.
    Button(onClick = onDone, modifier = Modifier.fillMaxWidth().testTag("changeEmail.done")) { Text("Done") }
}
