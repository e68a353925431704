/*
 * Wraps five identity screens in full-size surfaces with the dismissKeyboardOnTap modifier, and
 * wires each screen's callbacks to a caller-owned MutableState<Boolean> that controls whether it
 * is shown. These functions only ever set that flag to false. When registration or recovery
 * completes, the matching pending-token store is cleared, the returned username becomes selfId,
 * the dialog is hidden and a session is then opened with the returned access token, session id and
 * refresh token. Email change confirmation clears its pending token whenever it is dismissed,
 * while the password and email change wrappers just hide themselves.
 */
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
internal fun registrationContent(
    model: RegistrationViewModel,
    connection: com.torravik.sdk.IdentityConnection,
    appModel: TorravikAppViewModel,
    context: Context,
    registrationVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        // On completion the pending registration token is cleared, selfId is set and the flag is
        // reset, all before connectWithExistingSession is called. A plain dismissal leaves the
        // pending registration token stored.
        RegistrationScreen(
            vm = model,
            connection = connection,
            onDismiss = { registrationVisible.value = false },
            onCompleted = { result ->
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
internal fun recoveryContent(
    model: RecoveryViewModel,
    connection: com.torravik.sdk.IdentityConnection,
    appModel: TorravikAppViewModel,
    context: Context,
    recoveryVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        // This follows the same completion order as registration but clears the recovery redeem
        // token store instead. Dismissing without completing keeps that token.
        RecoveryScreen(
            vm = model,
            connection = connection,
            onDismiss = { recoveryVisible.value = false },
            onCompleted = { result ->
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

/**
 * Unlike registration and recovery, this takes no connection or app model, so the screen gets
 * everything it needs from its own view model.
 */
@Composable
internal fun emailChangeConfirmContent(
    model: EmailChangeConfirmViewModel,
    context: Context,
    emailChangeConfirmVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        // Only onDismiss is wired here, so any way of closing this screen clears the pending email
        // change token before hiding it.
        EmailChangeConfirmScreen(
            vm = model,
            onDismiss = {
                PendingEmailChangeTokenStore(context).clear()
                emailChangeConfirmVisible.value = false
            },
        )
    }
}

@Composable
internal fun changePasswordContent(
    model: TorravikAppViewModel,
    changePasswordVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        // From here only onDismiss hides this screen; nothing else in this wrapper resets
        // changePasswordVisible.
        ChangePasswordScreen(
            vm = model,
            onDismiss = { changePasswordVisible.value = false },
        )
    }
}

@Composable
internal fun changeEmailContent(
    model: TorravikAppViewModel,
    changeEmailVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnTap()) {
        // This shares TorravikAppViewModel with changePasswordContent. Closing it clears no stored
        // token.
        ChangeEmailScreen(
            vm = model,
            onDismiss = { changeEmailVisible.value = false },
        )
    }
}
