package org.torravik.stubs

import com.torravik.sdk.IdentityConnection
import com.torravik.sdk.IdentityException
import com.torravik.sdk.IdentityService
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The identity service as the app drives it: sign-up by mailed link, login, refresh, recovery. */
@RunWith(RobolectricTestRunner::class)
class IdentityJobsTest {
    @get:Rule val harness = RelayHarness()

    private fun code(block: suspend () -> Unit): IdentityException =
        assertThrows(IdentityException::class.java) { runBlocking { block() } }

    @Test
    fun `register by mailed link, log in, connect and refresh`() = runBlocking {
        val identity = harness.identity
        assertTrue(identity.checkUsername("alice"))
        assertEquals("username_reserved", code { identity.checkUsername("admin") }.code)
        identity.submitEmail("alice", "alice@example.org")
        val mail = harness.relay.outbox.single()
        assertTrue(mail.link.endsWith("?token=${mail.token}"))
        val registered = identity.confirmRegistration(mail.token)
        assertEquals("alice", registered.username)
        assertFalse(identity.checkUsername("alice"))
        assertEquals("token_expired_or_used", code { identity.confirmRegistration(mail.token) }.code)

        val login = identity.login("alice", registered.password, "test device")
        harness.connect("alice", registered.copy(accessToken = login.accessToken))

        val refreshed = identity.refresh(login.sessionId, login.refreshToken)
        assertNotEquals(login.accessToken, refreshed.accessToken)
        // The refresh token rotates: the spent one is refused.
        assertEquals("invalid_credentials", code { identity.refresh(login.sessionId, login.refreshToken) }.code)
    }

    @Test
    fun `recovery by mailed link and by codeword gives new passwords`() = runBlocking {
        val identity = harness.identity
        val user = harness.signUp("alice")
        val started = identity.startRecovery("alice@example.org")
        assertEquals("a***@example.org", started.maskedHint)
        identity.confirmRecovery(started.recoveryToken, user.codeword)
        val redeemed = identity.recoveryRedeem(harness.mailedToken("alice@example.org", "recover"))
        assertNotEquals(user.password, redeemed.password)
        assertEquals("invalid_credentials", code { identity.login("alice", user.password, null) }.code)
        identity.login("alice", redeemed.password, null)

        val byCodeword = identity.recoverByCodeword("alice", user.codeword)
        identity.login("alice", byCodeword.password, null)
        assertEquals("invalid_credentials", code { identity.recoverByCodeword("alice", "wrong") }.code)
    }

    @Test
    fun `wrong passwords lock the account with retry_after, and a dead address fails the dial`() {
        harness.signUp("alice")
        repeat(5) { assertEquals("invalid_credentials", code { harness.identity.login("alice", "wrong", null) }.code) }
        val locked = code { harness.identity.login("alice", "wrong", null) }
        assertEquals("too_many_attempts", locked.code)
        assertTrue(locked.retryAfter!! in 1..60)

        val deadPort = ServerSocket(0).use { it.localPort }
        val nowhere = IdentityService(IdentityConnection("127.0.0.1:$deadPort", false))
        assertEquals("dial_failed", code { nowhere.checkUsername("bob") }.code)
    }
}
