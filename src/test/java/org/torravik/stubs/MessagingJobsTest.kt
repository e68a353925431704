package org.torravik.stubs

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Messages between two connected users through TorravikClient. */
@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest {
    @get:Rule val harness = RelayHarness()
    private lateinit var alice: Probe
    private lateinit var bob: Probe

    @Before
    fun connectBoth() {
        alice = harness.connect("alice")
        bob = harness.connect("bob")
    }

    @Test
    fun `text reaches the peer and the sender hears it was sent`() {
        val id = alice.client.sendMessage("bob", "hello")
        assertEquals(listOf("alice", "bob", id, "hello"), bob.next("message").take(4))
        assertEquals(listOf(id), alice.next("sent"))
    }

    @Test
    fun `edits, reactions and receipts arrive as message events`() {
        val id = alice.client.sendMessage("bob", "helo")
        bob.next("message")
        val edit = alice.client.sendMessageEdit("bob", id, "hello")
        val event = JSONObject(bob.next("event")[0] as String)
        assertEquals(listOf("alice", "bob", edit, "edit"), listOf("sender", "target", "message_id", "kind").map(event::getString))
        assertEquals("hello", event.getJSONObject("body").getJSONObject("edit").getString("text"))

        bob.client.sendReaction("alice", id, "👍", remove = false, peerMessage = true)
        val reaction = JSONObject(alice.next("event")[0] as String).getJSONObject("body").getJSONObject("reaction")
        assertEquals(listOf(id, "👍"), listOf(reaction.getString("message_id"), reaction.getString("emoji")))

        bob.client.sendReceipt("alice", id, "read")
        val receipt = JSONObject(alice.next("event")[0] as String).getJSONObject("body").getJSONObject("receipt")
        assertEquals("read", receipt.getString("status"))
        assertEquals("", bob.client.sendReceipt("alice", id, "seen"))
    }

    @Test
    fun `typing and presence come as chat status`() {
        assertTrue(alice.client.sendDirectTyping("bob", true))
        assertEquals(listOf("alice", true), bob.next("typing"))
        alice.client.queryPresence("bob")
        assertEquals(listOf("bob", true), alice.next("presence").take(2))
        bob.client.close()
        alice.client.queryPresence("bob")
        val away = alice.next("presence")
        assertEquals(false, away[1])
        assertTrue(away[2] as Long > 0)
    }

    @Test
    fun `deleting for everyone and clearing reach the peer, for_me stays local`() {
        val id = alice.client.sendMessage("bob", "oops")
        bob.next("message")
        assertTrue(alice.client.deleteMessage("bob", id, "for_me"))
        assertTrue(alice.client.deleteMessage("bob", id, "for_everyone"))
        val deleted = JSONObject(bob.next("deleted")[0] as String)
        assertEquals(listOf("alice", id), listOf(deleted.getString("peer_id"), deleted.getString("message_id")))
        bob.none("deleted")

        assertTrue(alice.client.clearChat("bob", "for_everyone"))
        val cleared = JSONObject(bob.next("cleared")[0] as String)
        assertEquals("alice", cleared.getString("peer_id"))
        assertTrue(cleared.getLong("ts") > 0)
    }

    @Test
    fun `user search matches by prefix, never oneself`() {
        harness.signUp("bobby")
        harness.signUp("carol")
        assertTrue(bob.client.searchUsers("Bo"))
        assertEquals("""{"matches":["bobby"]}""", bob.next("search")[0])
    }
}
