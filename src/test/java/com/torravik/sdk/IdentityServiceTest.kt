package com.torravik.sdk

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torravik.stubs.RelayHarness

/** IdentityService's own readings of a refusal: a reserved name, a lockout's retry_after, a dead address. */
@RunWith(RobolectricTestRunner::class)
class IdentityServiceTest {
    @get:Rule val harness = RelayHarness()

    private fun code(block: suspend () -> Unit): IdentityException =
        assertThrows(IdentityException::class.java) { runBlocking { block() } }

    @Test
    fun refusalsBecomeIdentityExceptionsWithTheirCodeAndRetryAfter() {
        assertEquals("username_reserved", code { harness.identity.checkUsername("admin") }.code)
        harness.signUp("alice")
        repeat(5) { code { harness.identity.login("alice", "wrong", null) } }
        val locked = code { harness.identity.login("alice", "wrong", null) }
        assertEquals("too_many_attempts", locked.code)
        assertTrue(locked.retryAfter!! in 1..60)

        val deadPort = ServerSocket(0).use { it.localPort }
        val nowhere = IdentityService(IdentityConnection("127.0.0.1:$deadPort", false))
        assertEquals("dial_failed", code { nowhere.checkUsername("bob") }.code)
    }
}
