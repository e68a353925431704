/*
 * Drives ContactsSync on the phone client while the tablet client of the same account edits the
 * server's book directly, and checks both directions: pending local edits and deletions go out,
 * and newer remote records and tombstones come in. Each attach both pushes what is pending and
 * pulls. The merge runs on the sync's own thread, so every check on the local book polls through
 * eventually.
 */
package org.torravik.contacts

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torravik.data.TorravikDatabase
import org.torravik.data.model.Contact
import org.torravik.data.repository.TorravikRepository
import org.torravik.stubs.Probe
import org.torravik.stubs.RelayHarness

/**
 * ContactsSync of one device against the relay; a second device of the same account writes and
 * reads the server's book directly.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsSyncTest {
    @get:Rule
    val harness = RelayHarness()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var repo: TorravikRepository

    @Before
    fun open() {
        TorravikDatabase.initEncryption(context)
        val db = TorravikDatabase.getDatabase(context)
        repo = TorravikRepository(db.contactDao(), db.chatDao(), db.messageDao(), db.callHistoryDao(), db.messageEventDao())
    }

    @After
    fun close() = TorravikDatabase.destroyInstance()

    /**
     * Blocks the test thread on Dispatchers.IO; the repository calls passed here are not
     * suspending.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Waits for the sync's worker thread to get the local book to [condition]. */
    private fun eventually(condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 seconds, failing with an AssertionError rather than
        // hanging when the sync never reaches the condition.
        val until = System.currentTimeMillis() + 10_000
        while (!io(condition)) {
            if (System.currentTimeMillis() > until) throw AssertionError("sync did not settle")
            Thread.sleep(20)
        }
    }

    private fun Probe.upsert(vararg records: JSONObject) {
        client.contactsUpsert(JSONArray(records.toList()).toString())
        // Consumes the next contacts message so that a later pull does not read it as its page.
        next("contacts")
    }

    /** The server's book as the other device pulls it from the start. */
    private fun Probe.pull(): Map<String, JSONObject> {
        client.contactsSync(null)
        // The relay's pushes of the other device's changes carry no req_id; the pull's page does.
        val page = generateSequence { JSONObject(next("contacts")[0] as String) }
            .first { it.optString("op") == "changes" && it.has("req_id") }.getJSONArray("contacts")
        return List(page.length()) { page.getJSONObject(it) }.associateBy { it.getString("torravik_id") }
    }

    @Test
    fun pushesPullsAndMergesTheBook() {
        val ana = harness.signUp("ana")
        val phone = harness.connect("ana", ana)
        val tablet = harness.connect("ana", ana)
        // The server already holds bo, stamped 100, before the phone syncs.
        tablet.upsert(JSONObject().put("torravik_id", "bo").put("given_name", "Bo").put("phones", JSONArray(listOf("1", "2"))).put("updated_at", 100))
        // A chat with bo exists before the contact does, so the pull must later give it the title
        // Bo.
        io { repo.findOrCreateChat("bo") }
        val changes = AtomicInteger()
        val sync = ContactsSync(context, { repo }) { changes.incrementAndGet() }
        // cy is stamped, stored and reported as a new edit with no previous id before attach, so
        // it is pending when the first push runs.
        val cy = sync.stamp(Contact(torravikId = "cy", givenName = "Cy"))
        io { repo.upsertContact(cy) }
        sync.localEdited(cy, previousTorravikId = null)

        // Attaching pushes the pending local contact and pulls the server's.
        sync.attach(phone.client, "ana")
        // The chat is linked last, after the contact is stored.
        eventually { repo.getContactByTorravikId("cy")?.syncPending == false && repo.findChatByPeer("bo")!!.title == "Bo" }
        val bo = io { repo.getContactByTorravikId("bo")!! }
        // The phones array arrives as 1|2, and the absent emails stay null.
        assertEquals(listOf("Bo", "1|2", null), listOf(bo.givenName, bo.phoneNumbers, bo.emailAddresses))
        assertEquals("Cy", tablet.pull().getValue("cy").getString("given_name"))

        // The other device's newer edit comes with the next pull.
        tablet.upsert(JSONObject().put("torravik_id", "bo").put("given_name", "Bob").put("updated_at", 200))
        sync.attach(phone.client, "ana")
        eventually { repo.getContactByTorravikId("bo")?.givenName == "Bob" }

        // A local delete goes out as a tombstone; a remote one removes the local row.
        io { repo.deleteContact(repo.getContactByTorravikId("cy")!!) }
        sync.localDeleted("cy")
        // The tombstone carries the current time, newer than bo's 200, so the phone deletes its
        // row yet keeps the chat, now unlinked.
        tablet.client.contactsDelete(listOf("bo"), System.currentTimeMillis())
        tablet.next("contacts")
        sync.attach(phone.client, "ana")
        eventually { repo.getContactByTorravikId("bo") == null && repo.findChatByPeer("bo")!!.contactId == null }
        assertEquals(true, tablet.pull().getValue("cy").getBoolean("deleted"))
        // The pending deletes kept for ana in the contacts_sync preferences empty to {} once cy's
        // tombstone has gone out.
        eventually { context.getSharedPreferences("contacts_sync", Context.MODE_PRIVATE).getString("deletes.ana", null) == "{}" }
        assertTrue(changes.get() > 0)
    }
}
