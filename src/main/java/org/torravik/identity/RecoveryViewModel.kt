/*
 * Runs account recovery as a state machine kept in Compose state, so the UI recomposes when phase,
 * busy, error or result change. From CHOOSE_METHOD, the email path goes from startRecovery to
 * CODEWORD, then confirmRecovery to WAITING_FOR_LINK, then redeem through REDEEMING to CREDENTIALS
 * or FAILED. The direct path goes from CODEWORD_DIRECT to CREDENTIALS with one
 * recoverByCodewordDirect call. Each request runs in viewModelScope on a new IdentityService built
 * from the caller's connection, and describe turns any exception into a message. recoveryToken
 * links the two email steps, so startRecovery must succeed before confirmRecovery.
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

class RecoveryViewModel : ViewModel() {

    /** UI-visible recovery state. Surfaced through a single state-machine enum */
    var phase by mutableStateOf(RecoveryPhase.CHOOSE_METHOD)
        private set

    // Email method
    var email by mutableStateOf("")
    var codeword by mutableStateOf("")
    var maskedHint by mutableStateOf("")
        private set

    // Codeword-direct method
    var username by mutableStateOf("")
    var directCodeword by mutableStateOf("")

    var manualLinkOrToken by mutableStateOf("")

    // General
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** Set once a recovery succeeds, drives `RecoveryPhase.CREDENTIALS`. */
    var result by mutableStateOf<RegistrationResult?>(null)
        private set

    /** Recovery token returned by `startRecovery`, needed for confirm. */
    private var recoveryToken: String = ""

    // ── Method selection ────────────────────────────────────────────

    fun chooseEmailMethod() { error = null; phase = RecoveryPhase.EMAIL }
    fun chooseCodewordMethod() { error = null; phase = RecoveryPhase.CODEWORD_DIRECT }

    // ── Email flow ──────────────────────────────────────────────────

    fun startRecovery(connection: IdentityConnection) {
        val address = email.trim()
        // A validation failure sets error and returns before busy is raised, so no request starts.
        if (address.isBlank()) { error = "Enter your account's email address"; return }
        error = null; busy = true
        viewModelScope.launch {
            try {
                val started = IdentityService(connection).startRecovery(address)
                // confirmRecovery sends this value back, and until this line runs it stays the
                // empty string.
                recoveryToken = started.recoveryToken
                maskedHint = started.maskedHint
                phase = RecoveryPhase.CODEWORD
            } catch (e: Exception) { error = describe(e) } finally { busy = false }
        }
    }

    fun confirmRecovery(connection: IdentityConnection) {
        val phrase = codeword.trim()
        if (phrase.isBlank()) { error = "Enter your recovery phrase"; return }
        error = null; busy = true
        viewModelScope.launch {
            try {
                // Phase advances only on success; on failure the user stays on CODEWORD with error
                // set and can resubmit.
                IdentityService(connection).confirmRecovery(recoveryToken, phrase)
                phase = RecoveryPhase.WAITING_FOR_LINK
            } catch (e: Exception) { error = describe(e) } finally { busy = false }
        }
    }

    /** Guards against redeeming the same recovery twice. */
    private var redeeming = false

    fun redeem(connection: IdentityConnection, input: String) {
        // Once a redeem is in flight or has produced a result, further calls are ignored.
        if (redeeming || result != null) return
        // Uses the trimmed raw input when confirmationToken returns null; a blank value then
        // returns without setting error.
        val confirmation = confirmationToken(input) ?: input.trim()
        if (confirmation.isBlank()) return
        // Set synchronously before launching, so a second call that arrives before the coroutine
        // runs is already rejected; unlike the other flows, this one never touches busy.
        redeeming = true
        phase = RecoveryPhase.REDEEMING; error = null
        viewModelScope.launch {
            try {
                result = IdentityService(connection).recoveryRedeem(confirmation)
                phase = RecoveryPhase.CREDENTIALS
            } catch (e: Exception) {
                // Only a failure clears the guard; after success, redeeming stays true and result
                // is non-null.
                redeeming = false
                error = describe(e); phase = RecoveryPhase.FAILED
            }
        }
    }

    // ── Direct codeword flow ────────────────────────────────────────

    fun recoverByCodewordDirect(connection: IdentityConnection) {
        val name = username.trim()
        val phrase = directCodeword.trim()
        if (name.isBlank()) { error = "Enter your username"; return }
        if (phrase.isBlank()) { error = "Enter your recovery phrase"; return }
        error = null; busy = true
        viewModelScope.launch {
            try {
                result = IdentityService(connection).recoverByCodeword(name, phrase)
                phase = RecoveryPhase.CREDENTIALS
            } catch (e: Exception) { error = describe(e) } finally { busy = false }
        }
    }

    // ── Misc ────────────────────────────────────────────────────────

    fun retry() {
        redeeming = false                       // a retry must be able to redeem again
        manualLinkOrToken = ""
        // A blank email means the email flow has nothing to return to, so method selection
        // restarts; otherwise the user goes back to waiting for the link.
        phase = if (email.isBlank()) RecoveryPhase.CHOOSE_METHOD else RecoveryPhase.WAITING_FOR_LINK
    }

    /** Resets for another recovery (e.g. after a failure). */
    fun reset(prefillUsername: String = "") {
        phase = RecoveryPhase.CHOOSE_METHOD
        email = ""; codeword = ""; maskedHint = ""
        username = prefillUsername; directCodeword = ""
        manualLinkOrToken = ""; busy = false
        error = null; result = null
        recoveryToken = ""
        redeeming = false
    }

    /**
     * Any non-IdentityException gives a null code and falls to the else branch. For
     * too_many_attempts with retryAfter 30, the message ends "try again in 30s"; without
     * retryAfter, the generic "later" text is used.
     */
    private fun describe(e: Exception): String = when ((e as? IdentityException)?.code) {
        "invalid_credentials" -> "Unknown username or wrong recovery phrase"
        "token_expired_or_used" -> "This recovery link has expired or was already used"
        "too_many_attempts" -> (e as IdentityException).retryAfter?.let { "Too many attempts — try again in ${it}s" }
            ?: "Too many attempts — try again later"
        else -> e.message ?: "Unexpected response from the server"
    }
}
