package org.torravik.stubs

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profiles, avatars, contact sync, password and e-mail changes and push registration. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule val harness = RelayHarness()

    private fun Probe.reply(event: String, reqId: String?): JSONObject {
        val reply = JSONObject(next(event)[0] as String)
        assertEquals(reqId, reply.getString("req_id"))
        return reply
    }

    @Test
    fun `profiles are served per visibility, avatars by revision`() {
        val alice = harness.connect("alice")
        val bob = harness.connect("bob")
        val fields = """{"given_name":{"value":"Alice","visibility":"everyone"},"notes":{"value":"secret","visibility":"only_me"}}"""
        val saved = alice.reply("profile", alice.client.setProfile("""{"fields":$fields}""")).getJSONObject("profile")
        assertEquals("secret", saved.getJSONObject("fields").getJSONObject("notes").getString("value"))

        val seen = bob.reply("profile", bob.client.getProfile("alice")).getJSONObject("profile")
        assertEquals(listOf("given_name"), seen.getJSONObject("fields").keys().asSequence().toList())
        assertTrue(bob.reply("profile", bob.client.getProfile("alice", seen.getLong("rev"))).getBoolean("not_modified"))

        val image = byteArrayOf(1, 2, 3)
        val withPhoto = alice.reply("profile", alice.client.putAvatar(image)).getJSONObject("profile")
        assertEquals("photo", withPhoto.getJSONObject("avatar").getString("kind"))
        val request = bob.client.getAvatar("alice")
        val (json, bytes) = bob.next("avatar")
        assertEquals(request, JSONObject(json as String).getString("req_id"))
        assertArrayEquals(image, bytes as ByteArray)

        val batch = bob.reply("profile", bob.client.getProfiles("""{"alice":0,"ghost":0}"""))
        assertEquals("alice", batch.getJSONArray("profiles").getJSONObject(0).getString("username"))
        assertEquals("ghost", batch.getJSONArray("gone").getString(0))
    }

    @Test
    fun `contacts sync keeps the newest record and pages by cursor`() {
        val alice = harness.connect("alice")
        val upsert = alice.client.contactsUpsert(
            """[{"torravik_id":"bob","updated_at":10,"given_name":"Bob"},{"given_name":"no id"}]""")
        val result = alice.reply("contacts", upsert)
        assertEquals(1, result.getJSONArray("rejected").getJSONObject(0).getInt("index"))
        alice.reply("contacts", alice.client.contactsDelete(listOf("bob"), 5))

        val changes = alice.reply("contacts", alice.client.contactsSync())
        val bob = changes.getJSONArray("contacts").getJSONObject(0)
        assertEquals(listOf("Bob", false), listOf(bob.getString("given_name"), bob.optBoolean("deleted")))
        assertFalse(changes.getBoolean("more"))
        alice.reply("contacts", alice.client.contactsDelete(listOf("bob"), 20))
        val after = alice.reply("contacts", alice.client.contactsSync(changes.getJSONObject("cursor").toString()))
        assertTrue(after.getJSONArray("contacts").getJSONObject(0).getBoolean("deleted"))
    }

    @Test
    fun `password and e-mail changes need the codeword, push registration is recorded`() = runBlocking {
        val alice = harness.connect("alice")
        assertTrue(alice.client.changePassword("wrong"))
        assertEquals("invalid_credentials", JSONObject(alice.next("passwordChanged")[0] as String).getString("error"))
        alice.client.changePassword(alice.user.codeword)
        val password = JSONObject(alice.next("passwordChanged")[0] as String).getString("password")
        harness.identity.login("alice", password, null)

        assertTrue(alice.client.changeEmail("new@example.org", alice.user.codeword))
        assertEquals(listOf("confirmation_sent", ""), alice.next("emailChanged"))
        val confirmed = harness.identity.confirmEmailChange(harness.mailedToken("new@example.org", "confirm-email"))
        assertEquals("new@example.org", confirmed.getString("email"))
        // Recovery by the new address now finds the account.
        val recovery = harness.identity.startRecovery("new@example.org")
        harness.identity.confirmRecovery(recovery.recoveryToken, alice.user.codeword)

        assertTrue(alice.client.registerPush("android", "fcm-token"))
        assertEquals(listOf("registered", ""), alice.next("pushRegistered"))
        assertEquals("fcm-token", harness.relay.pushRegistrations.getValue("alice").getString("token"))
    }
}
