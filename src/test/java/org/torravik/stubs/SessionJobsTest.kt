package org.torravik.stubs

import com.torravik.sdk.IdentityException
import com.torravik.sdk.TorravikClient
import com.torravik.sdk.TorravikConfig
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A TorravikClient session: connect, auth rejection, dedup state across restarts, use after close. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule val harness = RelayHarness()

    /** The marker the app's ConnectionPolicy takes for an authoritative auth rejection. */
    private val authRejection = "server rejected the access token"

    private fun failedConnect(config: TorravikConfig): String? =
        assertThrows(RuntimeException::class.java) { runBlocking { TorravikClient(config).connect() } }.message

    @Test
    fun `a rejected token or a revoked session ends with the auth rejection reason`() {
        assertTrue(failedConnect(TorravikConfig(addr = harness.relay.addr, token = "forged"))!!.contains(authRejection))

        val alice = harness.connect("alice")
        assertEquals("tcp", alice.client.activeTransport)
        assertTrue(alice.client.identityLogout(alice.user.sessionId))
        assertTrue((alice.next("disconnect")[0] as String).contains(authRejection))
        val revoked = assertThrows(IdentityException::class.java) {
            runBlocking { harness.identity.refresh(alice.user.sessionId, alice.user.refreshToken) }
        }
        assertEquals("session_revoked", revoked.code)
    }

    @Test
    fun `a dead address fails the connect with the dial error`() {
        val deadPort = ServerSocket(0).use { it.localPort }
        assertTrue(failedConnect(TorravikConfig(addr = "127.0.0.1:$deadPort", token = "t"))!!.startsWith("dial 127.0.0.1:$deadPort"))
    }

    @Test
    fun `exported cursors seeded into the next client keep seen messages from coming again`() {
        val alice = harness.connect("alice")
        val bob = harness.connect("bob")
        alice.client.sendMessage("bob", "one")
        assertEquals("one", bob.next("message")[3])
        val seqs = bob.client.exportReceivedSeqs()
        val cursors = bob.client.exportResyncCursors()
        assertTrue(cursors.contains("\"alice\""))
        bob.client.close()
        alice.client.sendMessage("bob", "two")
        alice.next("sent")

        val seeded = harness.connect("bob", bob.user) {
            it.copy(seedReceivedSeqsJson = seqs, seedResyncCursorsJson = cursors)
        }
        assertEquals("two", seeded.next("message")[3])
        seeded.none("message")
        val fresh = harness.connect("bob", bob.user)
        assertEquals(listOf("one", "two"), listOf(fresh.next("message")[3], fresh.next("message")[3]))
    }

    @Test
    fun `after close the handle is 0 and every call is a harmless no-op`() {
        val alice = harness.connect("alice")
        val bob = harness.connect("bob")
        alice.client.close()
        assertEquals("", alice.client.sendMessage("bob", "lost"))
        assertFalse(alice.client.sendDirectTyping("bob", true))
        assertNull(alice.client.getProfile())
        assertEquals("{}", alice.client.exportReceivedSeqs())
        assertNull(alice.client.activeTransport)
        alice.client.close()
        bob.none("message")
        alice.none("disconnect")
    }
}
