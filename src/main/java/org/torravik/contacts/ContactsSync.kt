package org.torravik.contacts

import android.content.Context
import android.util.Log
import com.torravik.sdk.OnContactsChangesCallback
import com.torravik.sdk.TorravikClient
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.torravik.data.model.Contact
import org.torravik.data.repository.TorravikRepository

/**
 * Two-way sync of the contact book through the client.
 */
class ContactsSync(
    context: Context,
    private val repository: () -> TorravikRepository?,
    private val onChanged: () -> Unit
) {
    private val prefs = context.getSharedPreferences("contacts_sync", Context.MODE_PRIVATE)
    // Single worker thread: session state below is touched only on it, so the
    // public calls and the client callback never race.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    // Session state (worker-confined)
    private var client: WeakReference<TorravikClient> = WeakReference(null)
    private var userId: String = ""
    /**
     * Id of the pending pull. Only its final page commits the cursor.
     */
    private var syncReq: String? = null
    /**
     * Request id to the (torravik_id, updated_at) pairs sent, kept in send order so a rejection
     * index maps back to its record.
     */
    private val upserts = HashMap<String, List<Pair<String, Long>>>()
    /**
     * Request id to the deletion times sent for each id.
     */
    private val deletes = HashMap<String, Map<String, Long>>()

    private val cursorKey get() = "cursor.$userId"
    private val deletesKey get() = "deletes.$userId"

    private var pendingDeletes: Map<String, Long>
        get() = prefs.getString(deletesKey, null)?.let {
            // Unparseable stored JSON reads as no queued deletions.
            runCatching { JSONObject(it).let { o -> o.keys().asSequence().associateWith { k -> o.getLong(k) } } }.getOrNull()
        } ?: emptyMap()
        set(value) = prefs.edit().putString(deletesKey, JSONObject(value).toString()).apply()

    /**
     * Clearing the in-flight maps first drops request ids from an earlier session, so their
     * replies find no match and are ignored. The flush runs before the pull request is sent.
     */
    fun attach(c: TorravikClient, id: String) = worker.execute {
        client = WeakReference(c)
        userId = id
        upserts.clear()
        deletes.clear()
        // Client callbacks are re-posted to the worker, so handle() only ever runs on the worker
        // thread.
        c.onContactsChanges = OnContactsChangesCallback { json -> worker.execute { handle(json) } }
        flush()
        syncReq = c.contactsSync(prefs.getString(cursorKey, null))
    }

    /** Stamp every local edit before it is persisted (and pushed at the next flush). */
    fun stamp(contact: Contact): Contact =
        contact.copy(syncUpdatedAt = System.currentTimeMillis(), syncPending = true)

    /** Local edit persisted: un-queue any deletion of its id, and if the
     *  torravikId changed, queue the old id as a deletion instead. */
    fun localEdited(contact: Contact, previousTorravikId: String?) {
        worker.execute {
            val deletesMap = pendingDeletes.toMutableMap()
            deletesMap.remove(contact.torravikId)
            if (previousTorravikId != null && previousTorravikId != contact.torravikId) {
                // The old id is tombstoned with the edit's stamp, or the current time if the
                // contact has none.
                deletesMap[previousTorravikId] = contact.syncUpdatedAt ?: System.currentTimeMillis()
            }
            pendingDeletes = deletesMap
            flush()
        }
    }

    /** Local delete: queue a tombstone stamped with the current time. */
    fun localDeleted(torravikId: String) {
        worker.execute {
            pendingDeletes = pendingDeletes + (torravikId to System.currentTimeMillis())
            flush()
        }
    }

    /** Forget the user's cursor and queued deletions, and drop the session. */
    fun wipe(id: String) = worker.execute {
        // Keys are built from the given id rather than the attached user, so any user's state can
        // be cleared.
        prefs.edit().remove("cursor.$id").remove("deletes.$id").apply()
        client = WeakReference(null)
        upserts.clear()
        deletes.clear()
        syncReq = null
    }

    // ---- worker-confined internals ----

    private fun flush() {
        // Without a client or repository nothing is sent. Pending flags and tombstones persist for
        // a later flush.
        val c = client.get() ?: return
        val repo = repository() ?: return
        // Upserts: every contact not marked synced, minus ones already in flight.
        val inFlight = upserts.values.flatten().map { it.first }.toSet()
        val batch = repo.getAllContacts()
            .filter { it.syncPending != false && it.torravikId !in inFlight }
            .chunked(BATCH_MAX)
        for (chunk in batch) {
            val records = chunk.map { ContactMerge.record(it) }
            val json = JSONArray(records).toString()
            val reqId = c.contactsUpsert(json)
            // A null request id is not recorded. The contacts stay pending and are picked up again
            // at the next flush.
            if (reqId != null) upserts[reqId] = records.map { it.getString("torravik_id") to it.getLong("updated_at") }
        }
        // Deletions, one request per deletion time
        val flight = deletes.values.flatMap { it.keys }.toSet()
        val pending = pendingDeletes.filterKeys { it !in flight }
        // One request per deletion time, e.g. {a:5, b:5, c:7} sends [a,b] at 5 and [c] at 7.
        pending.entries.groupBy({ it.value }, { it.key }).forEach { (deletedAt, ids) ->
            val reqId = c.contactsDelete(ids, deletedAt)
            if (reqId != null) deletes[reqId] = ids.associateWith { id -> pending[id] ?: deletedAt }
        }
    }

    private fun handle(json: String) {
        // Malformed messages are dropped.
        val msg = runCatching { JSONObject(json) }.getOrNull() ?: return
        val reqId = msg.optString("req_id")
        val records = msg.optJSONArray("contacts")?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()
        when (msg.optString("op")) {
            "changes" -> {
                var changed = false
                // Every record is applied. A short-circuiting "changed || apply(...)" would skip
                // records after the first change.
                for (record in records) if (apply(record, null)) changed = true
                if (changed) onChanged()
                // The cursor advances only on the last page ("more" false) of the current pull.
                // Pages from an older or failed pull never move it.
                if (reqId.isNotEmpty() && reqId == syncReq && !msg.optBoolean("more")) {
                    syncReq = null
                    msg.optJSONObject("cursor")?.let {
                        prefs.edit().putString(cursorKey, it.toString()).apply()
                    }
                }
            }
            "result" -> {
                upserts.remove(reqId)?.let { sent ->
                    val sentMap = sent.toMap()
                    var changed = false
                    for (record in records) {
                        // sentAt is null for records that were not part of this request.
                        val sentAt = sentMap[record.optString("torravik_id")]
                        if (apply(record, sentAt)) changed = true
                    }
                    // Rejections must not leave the row pending forever.
                    msg.optJSONArray("rejected")?.let { broken ->
                        val repo = repository()
                        for (i in 0 until broken.length()) {
                            val index = broken.getJSONObject(i).optInt("index", -1)
                            // An index of -1 or one outside the sent list matches no record and is
                            // skipped.
                            val entry = sent.getOrNull(index) ?: continue
                            val (torravikId, sentAt) = entry
                            if (repo != null) {
                                val local = repo.getContactByTorravikId(torravikId) ?: continue
                                // Clear pending ONLY if unchanged since
                                // - clearing unconditionally would drop the pending flag
                                // of a record the user re-edited during the round trip.
                                if (ContactMerge.updatedAt(local) == sentAt) {
                                    repo.upsertContact(
                                        local.copy(syncPending = false)
                                    )
                                }
                                Log.d(TAG, "contact $torravikId rejected: ${broken.getJSONObject(i).optString("error")}")
                            }
                        }
                    }
                    if (changed) onChanged()
                    // Contacts edited while this batch was in flight are no longer excluded, so
                    // they are sent now.
                    flush()
                } ?: run {
                    // Acknowledged deletion: drop tombstones not newer than the ones sent.
                    deletes.remove(reqId)?.let { ids ->
                        pendingDeletes = pendingDeletes.filter { (id, at) -> ids[id]?.let { at > it } != false }
                    }
                }
            }
            "error" -> {
                // Failed request: forget the correlation.
                upserts.remove(reqId)
                deletes.remove(reqId)
                if (reqId == syncReq) syncReq = null
            }
        }
    }

    /** Apply one record locally: returns true if the local book changed.
     *  [sentUpdatedAt] present only for an accepted authored upsert. */
    private fun apply(record: JSONObject, sentUpdatedAt: Long?): Boolean {
        val repo = repository() ?: return false
        val id = record.optString("torravik_id")
        val updatedAt = record.optLong("updated_at")
        val local = repo.getContactByTorravikId(id)
        val tombstone = pendingDeletes[id]
        // Decide how the incoming record merges with the local state.
        val action = ContactMerge.action(
            updatedAt, record.optBoolean("deleted"),
            local?.let { ContactMerge.updatedAt(it) },
            tombstone, sentUpdatedAt
        )
        // A local tombstone not newer than the incoming record is superseded: drop it.
        if (tombstone != null && tombstone <= updatedAt) pendingDeletes = pendingDeletes - id
        return when (action) {
            ContactMergeAction.IGNORE -> false
            ContactMergeAction.DELETE -> {
                local?.let { repo.deleteContact(it) }
                // Reports a change only if a local row existed.
                local != null
            }
            ContactMergeAction.ADOPT -> {
                // An unknown id creates a new contact.
                val contact = (local ?: Contact(torravikId = id))
                    .copy(
                        givenName = applyText(record, "given_name"),
                        familyName = applyText(record, "family_name"),
                        middleName = applyText(record, "middle_name"),
                        organizationName = applyText(record, "organization"),
                        jobTitle = applyText(record, "job_title"),
                        phoneNumbers = applyList(record, "phones"),
                        emailAddresses = applyList(record, "emails"),
                        notes = applyText(record, "notes"),
                        syncUpdatedAt = updatedAt,
                        syncPending = false
                    )
                repo.upsertContact(contact)
                // Chats are linked only after the contact row is stored.
                repo.linkChatsToContact(contact)
                true
            }
        }
    }

    // Absent or empty text fields read as null.
    private fun applyText(obj: JSONObject, key: String): String? =
        if (obj.has(key)) obj.optString(key).takeIf { it.isNotEmpty() } else null

    // An absent or empty list is stored as null.
    private fun applyList(obj: JSONObject, key: String): String? =
        ContactMerge.stored(obj.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList())

    private companion object {
        const val TAG = "ContactsSync"
        const val BATCH_MAX = 200
    }
}
