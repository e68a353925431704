package org.torravik.identity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torravik.sdk.IdentityConnection
import com.torravik.sdk.IdentityException
import com.torravik.sdk.IdentityService
import kotlinx.coroutines.launch

/**
 * Redeems the token of an email-change link through [IdentityService.confirmEmailChange] and
 * reports the outcome through [phase] and [error].
 */
class EmailChangeConfirmViewModel : ViewModel() {

    var phase by mutableStateOf(EmailChangeConfirmPhase.REDEEMING)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // Set while a redeem is in flight, so a second link or tap is a no-op.
    private var redeeming = false

    fun redeem(connection: IdentityConnection, input: String) {
        if (redeeming || phase == EmailChangeConfirmPhase.SUCCESS) return
        // A link carrying a `token` parameter or a bare token, as in registration.
        val token = confirmationToken(input) ?: input.trim()
        if (token.isBlank()) return
        redeeming = true
        phase = EmailChangeConfirmPhase.REDEEMING
        error = null
        viewModelScope.launch {
            try {
                IdentityService(connection).confirmEmailChange(token)
                phase = EmailChangeConfirmPhase.SUCCESS
            } catch (e: Exception) {
                error = describe(e)
                phase = EmailChangeConfirmPhase.FAILED
            } finally {
                redeeming = false
            }
        }
    }

    fun reset() {
        phase = EmailChangeConfirmPhase.REDEEMING
        error = null
        redeeming = false
    }

    private fun describe(e: Exception): String = when ((e as? IdentityException)?.code) {
        "token_expired_or_used" -> "This confirmation link has expired or was already used"
        else -> e.message ?: "Unexpected response from the server"
    }
}
