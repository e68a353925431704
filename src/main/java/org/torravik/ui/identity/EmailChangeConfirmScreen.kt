/*
 * Renders one full-screen composable that turns the view model's confirmation phase into one of
 * three layouts. While redeeming it shows a spinner, on success a confirmation with a Done button,
 * and on failure an error message with a Close button. The screen only reads vm.phase and vm.error
 * and never changes them. Every exit goes through the single onDismiss callback, from either the
 * top bar or a body button. Each phase's column carries its own test tag, so UI tests can tell
 * which branch is showing.
 */
package org.torravik.ui.identity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.torravik.identity.EmailChangeConfirmPhase
import org.torravik.identity.EmailChangeConfirmViewModel
import org.torravik.ui.icons.TorravikIcons

/**
 * Shows the progress and outcome of an email change confirmation as
 * reported by the view model's phase. The dismiss action is hidden
 * while the confirmation is still being redeemed.
 */
@Composable
fun EmailChangeConfirmScreen(
    vm: EmailChangeConfirmViewModel,
    onDismiss: () -> Unit,
) {
    // Computed once per composition and used only by the top bar; in SUCCESS and FAILED it is
    // true, so a Close button appears in the bar alongside the body's own button.
    val showDismiss = vm.phase != EmailChangeConfirmPhase.REDEEMING

    // Scaffold passes the top bar's space as padding; the Box applies that first and then 20dp
    // more on every side, so content starts below the bar with a margin.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Email change") },
                navigationIcon = {
                    if (showDismiss) {
                        // When showDismiss is false the slot is left empty rather than holding a
                        // disabled button, so the top bar offers no way out while redeeming.
                        TextButton(onClick = onDismiss) { Text("Close") }
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each branch builds its own centered Column rather than sharing one, so spacing,
            // content and tags can differ per phase; the outer Box pins whichever Column is chosen
            // to the top.
            when (vm.phase) {
                EmailChangeConfirmPhase.REDEEMING -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("emailChangeConfirm.redeeming"),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The 48dp top gap plus the 16dp below the spinner gives 64dp of spacer
                        // height before the status line, not counting the spinner itself.
                        Spacer(Modifier.height(48.dp))
                        CircularProgressIndicator()
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "Confirming your new email…",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // This is the only phase whose body button carries a test tag,
                // emailChangeConfirm.done, which tests can click to trigger onDismiss.
                EmailChangeConfirmPhase.SUCCESS -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("emailChangeConfirm.success"),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The top gap is 24dp here against 48dp in the other two phases, so this
                        // column, which holds both a title and a body line, starts higher.
                        Spacer(Modifier.height(24.dp))
                        Icon(
                            imageVector = TorravikIcons.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(44.dp),
                            tint = Color(0xFF4CAF50),
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "Email updated",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "Your account is now bound to the new address.",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(16.dp))
                        Button(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("emailChangeConfirm.done"),
                        ) { Text("Done") }
                    }
                }
                EmailChangeConfirmPhase.FAILED -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("emailChangeConfirm.failed"),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(48.dp))
                        Icon(
                            imageVector = TorravikIcons.Error,
                            contentDescription = null,
                            modifier = Modifier.size(44.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.height(16.dp))
                        // vm.error may be null even in FAILED; the generic fallback text is shown
                        // in that case, so the message line is never missing.
                        val message = vm.error
                            ?: "Something went wrong"
                        Text(
                            message,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(16.dp))
                        // This calls the same onDismiss as the top-bar Close button, so both exits
                        // behave the same; unlike Done, it carries no test tag.
                        Button(onClick = onDismiss) { Text("Close") }
                    }
                }
            }
        }
    }
}
