package org.torravik.ui.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.torravik.TorravikAppViewModel
import org.torravik.changePassword
import org.torravik.ui.components.PasswordOutlinedTextField

/**
 * Screen to change the account's password, proven by the recovery phrase. The server picks the
 * new password; it is shown here once, to be saved.
 */
@Composable
fun ChangePasswordScreen(vm: TorravikAppViewModel, onDismiss: () -> Unit) {
    var codeword by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Change password") },
                navigationIcon = { TextButton(onClick = onDismiss) { Text("Close") } },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp)) {
            if (vm.changePasswordSucceeded) {
                Text("Password changed", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text("Your new password is below. Save it now; it is not shown again.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                SelectionContainer {
                    Text(vm.password, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("changePassword.newPassword"))
                }
                Spacer(Modifier.height(16.dp))
                // The flag outlives this screen on the view model, so it is cleared before leaving.
                Button(
                    onClick = {
                        vm.changePasswordSucceeded = false
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("changePassword.done"),
                ) { Text("Done") }
            } else {
                Text(
                    "Enter your recovery phrase. The server sets a new password for this account.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                PasswordOutlinedTextField(
                    value = codeword,
                    onValueChange = { codeword = it },
                    modifier = Modifier.fillMaxWidth().testTag("changePassword.codeword.field"),
                    label = { Text("Codeword") },
                    enabled = !vm.isChangingPassword,
                )
                vm.changePasswordError?.let { err ->
                    Spacer(Modifier.height(8.dp))
                    Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { vm.changePassword(codeword) },
                    modifier = Modifier.fillMaxWidth().testTag("changePassword.submit"),
                    enabled = !vm.isChangingPassword && codeword.isNotBlank(),
                ) {
                    if (vm.isChangingPassword) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Text("Change password")
                }
            }
        }
    }
}
