/*
 * Keeps a multi-step sign-up as Compose-observable state and moves it between RegistrationPhase
 * values as IdentityService calls finish. Each step method validates its input synchronously,
 * clears error, then launches a coroutine in viewModelScope, and describe turns any exception into
 * a message. checkUsername and submitEmail toggle busy around their call, while redeem is guarded
 * by the private redeeming flag and by result instead. retry steps back after a failure and keeps
 * the entered fields, while reset clears everything.
 */
package org.torravik.identity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torravik.sdk.IdentityConnection
import com.torravik.sdk.IdentityException
import com.torravik.sdk.IdentityService
import com.torravik.sdk.RegistrationResult
import kotlinx.coroutines.launch

/**
 * Drives the registration flow: username → check → email → submit →
 * wait for the confirmation link → redeem → credentials.
 *
 * A token from a link and a manually pasted token take the same path
 * ([redeem]).
 */
class RegistrationViewModel : ViewModel() {

    var phase by mutableStateOf(RegistrationPhase.USERNAME)
        private set

    var username by mutableStateOf("")
    var email by mutableStateOf("")
    var manualLinkOrToken by mutableStateOf("")

    /**
     * Each step method clears this before starting; retry leaves it set.
     */
    var error: String? by mutableStateOf(null)
        private set
    /**
     * Set only by checkUsername and submitEmail, never by redeem.
     */
    var busy by mutableStateOf(false)
        private set
    /**
     * Cleared only by reset; while non-null, redeem does nothing.
     */
    var result: RegistrationResult? by mutableStateOf(null)
        private set

    // Set while a redeem is in flight, so a second redeem request is a no-op.
    private var redeeming = false

    /**
     * A new IdentityService is built per call, so each request uses whatever connection the caller
     * passes.
     */
    private fun service(connection: IdentityConnection) = IdentityService(connection)

    fun checkUsername(connection: IdentityConnection) {
        val candidate = username.trim()
        if (candidate.isBlank()) {
            error = "Enter a username"; return
        }
        // A non-null format message becomes the error and ends the method before any network call.
        UsernameValidation.formatError(candidate)?.let { error = it; return }
        error = null
        busy = true
        viewModelScope.launch {
            try {
                val available = service(connection)
                    .checkUsername(candidate)
                if (available) {
                    // Stores the trimmed name so that submitEmail sends exactly the name that was
                    // checked.
                    username = candidate
                    phase = RegistrationPhase.EMAIL
                } else {
                    error = "That username isn't available"
                }
            } catch (e: Exception) {
                error = describe(e)
            } finally {
                busy = false
            }
        }
    }

    fun submitEmail(connection: IdentityConnection) {
        val addr = email.trim()
        if (addr.isBlank()) {
            error = "Enter an email address"; return
        }
        error = null
        busy = true
        viewModelScope.launch {
            try {
                // Sends the username saved by checkUsername, not any later edit of the field.
                service(connection).submitEmail(username, addr)
                email = addr
                phase = RegistrationPhase.WAITING_FOR_LINK
            } catch (e: Exception) {
                error = describe(e)
            } finally {
                busy = false
            }
        }
    }

    fun redeem(connection: IdentityConnection, input: String) {
        if (redeeming || result != null) return
        // Accept either a raw token or a link carrying it as a `token`
        // query parameter.
        val resolvedToken = confirmationToken(input) ?: input.trim()
        // A link with the query ?token=abc resolves to abc, and plain text such as "  abc " falls
        // back to the trimmed "abc". Blank input returns silently without setting error.
        if (resolvedToken.isBlank()) return
        // Set before launching so that a second call during the request returns at the guard
        // above.
        redeeming = true
        phase = RegistrationPhase.REDEEMING
        error = null
        viewModelScope.launch {
            try {
                result = service(connection)
                    .confirmRegistration(resolvedToken)
                // redeeming stays true on success, so together with result it blocks further
                // redeems until reset.
                phase = RegistrationPhase.CREDENTIALS
            } catch (e: Exception) {
                // Cleared on failure so that the same or another token can be redeemed again.
                redeeming = false
                error = describe(e)
                phase = RegistrationPhase.FAILED
            }
        }
    }

    fun retry() {
        redeeming = false
        // A blank email goes back to the first step; otherwise it returns to waiting for the link.
        phase =
            if (email.isBlank()) RegistrationPhase.USERNAME else RegistrationPhase.WAITING_FOR_LINK
    }

    fun reset() {
        phase = RegistrationPhase.USERNAME
        username = ""
        email = ""
        manualLinkOrToken = ""
        error = null
        busy = false
        result = null
        redeeming = false
    }

    /**
     * Only the listed IdentityException codes get fixed wording; other codes and other exceptions
     * fall back to the exception message, or to generic text when that is null.
     */
    private fun describe(e: Exception): String = when ((e as? IdentityException)?.code) {
        "username_taken" -> "That username was just taken — pick another"
        "username_not_allowed" -> "This username isn't allowed"
        "username_reserved" -> "This username is reserved"
        "token_expired_or_used" -> "This confirmation link has expired or was already used"
        "email_disposable" -> "Disposable email addresses aren't accepted"
        "email_invalid" -> "That email address doesn't look valid"
        else -> e.message ?: "Unexpected response from the server"
    }
}
