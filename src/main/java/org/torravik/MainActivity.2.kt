package org.torravik

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.torravik.identity.EmailChangeConfirmViewModel
import org.torravik.identity.PendingEmailChangeTokenStore
import org.torravik.identity.PendingRecoveryRedeemTokenStore
import org.torravik.identity.PendingRegistrationTokenStore
import org.torravik.identity.RecoveryViewModel
import org.torravik.identity.RegistrationViewModel
import org.torravik.ui.connect.ChangeEmailScreen
import org.torravik.ui.connect.ChangePasswordScreen
import org.torravik.ui.dismissKeyboardOnTap
import org.torravik.ui.identity.EmailChangeConfirmScreen
import org.torravik.ui.identity.RecoveryScreen
import org.torravik.ui.identity.RegistrationScreen

@Composable
private fun registrationContent(
    model: RegistrationViewModel,
    connection: com.torravik.sdk.IdentityConnection,
    appModel: TorravikAppViewModel,
    context: Context,
    registrationVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Filling the screen lets a tap anywhere outside the form reach dismissKeyboardOnTap.
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        RegistrationScreen(
            model = model,
            connection = connection,
            onNavigateBack = { registrationVisible.value = false },
            onRegistered = { result ->
                PendingRegistrationTokenStore(context).clear()
                appModel.selfId = result.username
                registrationVisible.value = false
                appModel.connectWithExistingSession(
                    context,
                    result.username,
                    result.accessToken,
                    result.sessionId,
                    result.refreshToken,
                )
            },
        )
    }
}

@Composable
private fun recoveryContent(
    model: RecoveryViewModel,
    connection: com.torravik.sdk.IdentityConnection,
    appModel: TorravikAppViewModel,
    context: Context,
    recoveryVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        RecoveryScreen(
            model = model,
            connection = connection,
            onNavigateBack = { recoveryVisible.value = false },
            onRecovered = { result ->
                PendingRecoveryRedeemTokenStore(context).clear()
                appModel.selfId = result.username
                recoveryVisible.value = false
                appModel.connectWithExistingSession(
                    context,
                    result.username,
                    result.accessToken,
                    result.sessionId,
                    result.refreshToken,
                )
            },
        )
    }
}

@Composable
private fun emailChangeConfirmContent(
    model: EmailChangeConfirmViewModel,
    context: Context,
    emailChangeConfirmVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        EmailChangeConfirmScreen(
            model = model,
            onDone = {
                PendingEmailChangeTokenStore(context).clear()
                emailChangeConfirmVisible.value = false
            },
        )
    }
}

@Composable
private fun changePasswordContent(
    model: TorravikAppViewModel,
    changePasswordVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        // From here only onCancel hides this screen; nothing else in this wrapper resets
        // changePasswordVisible.
        ChangePasswordScreen(
            model = model,
            onCancel = { changePasswordVisible.value = false },
        )
    }
}

@Composable
private fun changeEmailContent(
    model: TorravikAppViewModel,
    changeEmailVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        ChangeEmailScreen(
            model = model,
            onCancel = { changeEmailVisible.value = false },
        )
    }
}
