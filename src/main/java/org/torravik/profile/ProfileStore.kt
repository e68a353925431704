/*
 * Keeps the logged-in user's profile and a viewer cache of chat peers' profiles in Compose state,
 * backed by JSON and avatar files so both paint from disk before the server answers. attach wires
 * the client's profile and avatar callbacks onto the main looper, so every incoming reply and
 * state change runs on the main thread. Outgoing requests return ids that are matched on reply:
 * saveReqId and avatarReqId for the user's own profile, peerAvatarReqs for peer images, batchReqs
 * for periodic peer refreshes. use or attach must run before saves or peer loads have any effect.
 */
package org.torravik.profile

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torravik.sdk.OnAvatarResultCallback
import com.torravik.sdk.OnProfileResultCallback
import com.torravik.sdk.TorravikClient
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONObject

/// Logged-in user's profile: mirrors the server with a local cache
/// (json + avatar bytes under filesDir/profile/, keyed by user id) so
/// it paints before the first fetch.  Avatar bytes travel in separate
/// avatar exchanges, never inside the JSON view.
class ProfileStore(context: Context) {

    private val dir = File(context.filesDir, "profile").apply { mkdirs() }
    /**
     * Replies are posted here from SDK callbacks, so all fields below are only touched on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    var profile by mutableStateOf(ProfileDraft())
        private set
    var isSaving by mutableStateOf(false)
        private set
    /**
     * Incremented only by a save that finishes without error, so the UI can react to each
     * acknowledgement.
     */
    var savedCount by mutableIntStateOf(0)      // bumps on each save ack
        private set
    var saveError by mutableStateOf<String?>(null)

    /**
     * An empty id means no user; storeCache and loadPeer do nothing while it is empty.
     */
    private var userId = ""
    /**
     * Weak, so every request path checks client.get() and silently skips when the client is gone.
     */
    private var client: WeakReference<TorravikClient?> = WeakReference(null)
    private var view: ProfileWireView? = null
    private var avatarBytes: ByteArray? = null
    private var avatarRev = 0L
    private var saveReqId: String? = null
    private var avatarReqId: String? = null
    /**
     * Deferred avatar upload or delete, run when the profile save is acked; it returns the new
     * request id, or null when it could not send.
     */
    private var afterSave: (() -> String?)? = null

    // Peer viewer cache: LRU of the last 300 in memory, persisted per
    // peer on disk, draft-shaped copies for the viewer UI.
    private val peerViews = HashMap<String, ProfileWireView>()
    private val peerImages = HashMap<String, ByteArray>()
    private val peerChecked = HashMap<String, Long>()
    private val peerOrder = LinkedHashSet<String>()
    val peers = mutableStateMapOf<String, ProfileDraft>()
    private val peerAvatarReqs = HashMap<String, String>()
    private val peerAskedAt = HashMap<String, Long>()

    /// Point the store at the logged-in user (paint from cache first).
    fun use(id: String) {
        // Re-using the same id keeps in-memory state; a new id resets everything before reading
        // that user's cache.
        if (id == userId) return
        userId = id
        view = null; avatarBytes = null; avatarRev = 0
        profile = ProfileDraft()
        clearPeers()
        if (id.isEmpty()) return
        // A missing or unparsable cache leaves view null, which makes attach fetch from the
        // server.
        runCatching {
            val root = JSONObject(cacheFile(id).readText())
            view = ProfileWireView.parse(root.getJSONObject("view"))
            avatarRev = root.optLong("avatar_rev")
            val f = avatarFile(id)
            avatarBytes = if (f.exists()) f.readBytes() else null
        }
        publish()
    }

    fun attach(c: TorravikClient, id: String) {
        use(id)
        this.client = WeakReference(c)
        // Clearing ask times and pending batch ids lets the new client ask again without waiting
        // out the gap.
        peerAskedAt.clear()
        batchReqs.clear()
        c.onProfileResult = OnProfileResultCallback { json -> main.post { onMessage(json) } }
        // The SDK hands the avatar reply's JSON envelope first and the image bytes second.
        c.onAvatarResult = OnAvatarResultCallback { json, bin -> main.post { onAvatar(json, bin) } }
        if (view == null) refresh()      // nothing cached yet: fetch
        // Removing first keeps repeated attach calls from stacking several refresh loops.
        main.removeCallbacks(refreshPeers)
        main.postDelayed(refreshPeers, PEER_REFRESH_MS)
    }

    fun refresh() { client.get()?.getProfile() }

    /**
     * Disk files go for any id, but memory is reset only when the id is the current user.
     */
    fun wipe(id: String) {
        cacheFile(id).delete(); avatarFile(id).delete()
        peersDir(id).deleteRecursively()
        if (id == userId) {
            userId = ""; view = null; avatarBytes = null; avatarRev = 0
            profile = ProfileDraft(); clearPeers()
        }
    }

    /// Persist the draft.  Changed avatar bytes are uploaded once the
    /// save is acked; a removed photo is deleted instead.
    fun save(draft: ProfileDraft) {
        val c = client.get() ?: run { saveError = "Not connected."; return }
        // Only one save at a time; a second call while one is pending is ignored.
        if (isSaving) return
        val hadPhoto = view?.avatarKind?.let { it == "photo" || it == "gif" } ?: false
        val newBytes = draft.avatar
        // contentEquals compares bytes, so re-saving an unchanged avatar uploads nothing.
        val putBytes = newBytes != null && !newBytes.contentEquals(avatarBytes)
        // Deletion is only chosen when the old avatar was an image and the draft has neither bytes
        // nor a colour.
        val removeBytes = hadPhoto && newBytes == null
            && draft.avatarColor == null
        // If the request is not sent, isSaving stays false and the error is shown.
        val reqId = c.setProfile(ProfileWire.data(draft)) ?: run { saveError = "Not connected."; return }
        isSaving = true; saveError = null
        saveReqId = reqId
        // An upload takes priority over a delete; with neither, the profile ack alone ends the
        // save.
        afterSave = when {
            putBytes -> { { client.get()?.putAvatar(newBytes, null) } }
            removeBytes -> { { client.get()?.deleteAvatar() } }
            else -> null
        }
    }

    /// A chat peer's profile.  Cached viewers paint immediately; a
    /// fetch goes out whenever [peerNeedsCheck] allows it.
    fun loadPeer(username: String, explicit: Boolean = true) {
        if (userId.isEmpty() || username.isEmpty() || username == userId) return
        // A peer not in memory is first read back from its disk file, so it paints before any
        // reply.
        if (peerViews[username] == null) restorePeer(username)
        touchPeer(username)
        val c = client.get() ?: return
        val now = System.currentTimeMillis()
        if (!peerNeedsCheck(explicit, peerChecked[username], peerAskedAt[username], now)) return
        peerAskedAt[username] = now
        // The cached rev, or 0 when unknown, lets the server answer notModified instead of
        // resending the view.
        c.getProfile(username, peerViews[username]?.rev ?: 0)
    }

    // MARK: - Incoming (delivered on the main thread)

    private fun onMessage(json: String) {
        val r = ProfileWireResponse.parse(json) ?: return
        // Replies to periodic batch requests are routed to applyBatch and go no further.
        r.reqId?.let { batchReqs.remove(it) }?.let { applyBatch(r, it); return }
        val mine = r.reqId != null && r.reqId == saveReqId
        // Errors end the save only when they answer the pending save; other errors are dropped.
        if (r.op == "error") { if (mine) finishSave(ProfileWire.message(r.error ?: "internal_error")) ; return }
        val username = r.username
        // A notModified peer reply only refreshes its check time, so the next non-explicit load
        // waits a full window.
        if (r.op == "result" && r.notModified && username != null && username != userId) {
            peerChecked[username] = System.currentTimeMillis()
            storePeer(username)
            return
        }
        val incoming = r.profile ?: return
        if (r.op != "result") return
        // Any profile whose username is not the current user is treated as a peer result.
        if (incoming.username != userId) { applyPeer(incoming); return }   // a peer's answer, not ours
        apply(incoming)
        if (mine) {
            val next = afterSave
            if (next != null) {
                afterSave = null
                // When an avatar step follows, isSaving stays true until a reply with the new id
                // arrives; a result without a pending step, or an error, then finishes the save.
                val id = next() ?: return finishSave("Not connected.")
                saveReqId = id      // the avatar exchange now carries the ack
            } else finishSave(null)
        }
    }

    // MARK: - Peers

    private fun applyBatch(r: ProfileWireResponse, covered: List<String>) {
        // Batch failed: ask each covered name on its own — loadPeer's
        // rate gates stay in charge.
        if (r.op != "result") { covered.forEach { loadPeer(it, false) }; return }
        r.profiles.forEach(::applyPeer)
        // Names the server reports as gone are dropped from memory and disk.
        val gone = r.gone.toSet()
        gone.forEach(::forgetPeer)
        val now = System.currentTimeMillis()
        // Covered names still known were checked just now; persist that.
        covered.filter { it !in gone && peerViews[it] != null }
            .forEach { peerChecked[it] = now; storePeer(it) }
    }

    private fun forgetPeer(name: String) {
        peerViews.remove(name); peerImages.remove(name); peerChecked.remove(name)
        peers.remove(name); peerOrder.remove(name)
        peerFile(name).delete(); peerImageFile(name).delete()
    }

    /**
     * The view is stored before the image arrives, so the draft briefly carries the previous
     * bytes.
     */
    private fun applyPeer(v: ProfileWireView) {
        val known = peerViews[v.username]
        peerViews[v.username] = v
        peerChecked[v.username] = System.currentTimeMillis()
        touchPeer(v.username)
        val hasPhoto = v.avatarKind == "photo" || v.avatarKind == "gif"
        if (!hasPhoto) {
            peerImages.remove(v.username); peerImageFile(v.username).delete()
        } else if (known?.avatarRev != v.avatarRev
            || peerImages[v.username] == null) {
            // A new image is fetched when the avatar rev changed or no bytes are held; the reply
            // id maps back to the username.
            client.get()?.getAvatar(v.username)?.let { peerAvatarReqs[it] = v.username }
        }
        peers[v.username] = ProfileWire.draft(v, peerImages[v.username])
        storePeer(v.username)
    }

    /**
     * Peer image replies are matched first; own-avatar replies only when the id equals
     * avatarReqId.
     */
    private fun onAvatar(json: String, bin: ByteArray?) {
        val r = ProfileWireResponse.parse(json) ?: return
        r.reqId?.let { peerAvatarReqs.remove(it) }?.let { name ->
            val v = peerViews[name] ?: return
            if (r.op != "avatar" || bin == null) return
            peerImages[name] = bin
            peers[name] = ProfileWire.draft(v, bin)
            runCatching { peerImageFile(name).writeBytes(bin) }
            return
        }
        if (r.reqId != null && r.reqId == avatarReqId) {
            avatarReqId = null
            if (r.op != "avatar" || bin == null) return
            avatarBytes = bin
            // The rev is only advanced when bytes arrive, so a failed fetch leaves a mismatch that
            // apply re-requests next time.
            avatarRev = r.avatarRev
            runCatching { avatarFile(userId).writeBytes(bin) }
            storeCache()
            publish()
        }
    }

    private fun apply(v: ProfileWireView) {
        view = v
        if (v.avatarKind == "photo" || v.avatarKind == "gif") {
            // For example, cached rev 3 against server rev 4 fetches the image; equal revs with
            // bytes held do not.
            if (v.avatarRev != avatarRev || avatarBytes == null) {
                // Null when the client is gone, so a late reply cannot match.
                avatarReqId = client.get()?.getAvatar()
            }
        } else {
            avatarBytes = null; avatarRev = 0
            avatarFile(userId).delete()
        }
        storeCache()
        publish()
    }

    private fun finishSave(error: String?) {
        isSaving = false; saveReqId = null; afterSave = null
        if (error != null) saveError = error else savedCount += 1
    }

    private fun publish() {
        // With no view the UI gets an empty draft.
        profile = view?.let { ProfileWire.draft(it, avatarBytes) } ?: ProfileDraft()
    }

    private fun storeCache() {
        val v = view ?: return
        if (userId.isEmpty()) return
        runCatching {
            cacheFile(userId).writeText(JSONObject()
                .put("view", v.toJson())
                .put("avatar_rev", avatarRev)
                .toString())
        }
    }

    private fun touchPeer(name: String) {
        // LinkedHashSet keeps insertion order; removing and re-adding moves the name to the newest
        // end, so first() is the least recently used.
        peerOrder.remove(name); peerOrder.add(name)
        if (peerOrder.size > PEERS_LIMIT) {
            val old = peerOrder.first()
            // Eviction drops memory only; disk files stay, so a later loadPeer restores the peer.
            // For example, touching a 301st name evicts the oldest one.
            peerOrder.remove(old); peerViews.remove(old)
            peerImages.remove(old); peerChecked.remove(old); peers.remove(old)
        }
    }

    private fun restorePeer(name: String) {
        runCatching {
            val root = JSONObject(peerFile(name).readText())
            val v = ProfileWireView.parse(root.getJSONObject("view"))
            peerViews[name] = v
            // A missing timestamp reads as 0, which is older than any refresh window, so the next
            // load asks.
            peerChecked[name] = root.optLong("checked_at")
            val img = peerImageFile(name)
            if (img.exists()) peerImages[name] = img.readBytes()
            peers[name] = ProfileWire.draft(v, peerImages[name])
        }   // a corrupt entry is simply a miss, re-asked later
    }

    private fun storePeer(name: String) {
        val v = peerViews[name] ?: return
        // Nothing is written until the peer has a check time.
        val checkedAt = peerChecked[name] ?: return
        runCatching {
            peersDir(userId).mkdirs()
            peerFile(name).writeText(JSONObject()
                .put("view", v.toJson())
                .put("checked_at", checkedAt)
                .toString())
        }
    }

    // Periodic freshness: every 20 min, ask for every known peer in
    // batches, each name conditional on its cached rev.
    private val refreshPeers = object : Runnable {
        override fun run() {
            // With no client it returns without re-posting, so the cycle stops until attach
            // schedules it again.
            val c = client.get() ?: return
            // Only peers with a cached view are asked, oldest-used first, each paired with its
            // rev.
            peerOrder.mapNotNull { n -> peerViews[n]?.rev?.let { n to it } }
                .chunked(BATCH_MAX)
                .forEach { chunk ->
                    val table = JSONObject().apply { chunk.forEach { (n, r) -> put(n, r) } }
                    // Each chunk's request id maps to its names so applyBatch can fall back to
                    // single asks on failure.
                    c.getProfiles(table.toString())?.let { batchReqs[it] = chunk.map(Pair<String, Long>::first) }
                }
            main.postDelayed(this, PEER_REFRESH_MS)
        }
    }
    private val batchReqs = HashMap<String, List<String>>()

    private fun clearPeers() {
        peers.clear(); peerViews.clear(); peerImages.clear()
        peerChecked.clear(); peerOrder.clear(); peerAskedAt.clear()
    }

    /**
     * Peer files sit in a folder per user, and file names are the usernames as given.
     */
    private fun peersDir(id: String) = File(dir, "peers-$id")
    private fun peerFile(name: String) = File(peersDir(userId), "$name.json")
    private fun peerImageFile(name: String) = File(peersDir(userId), "$name.avatar")
    private fun cacheFile(id: String) = File(dir, "$id.json")
    private fun avatarFile(id: String) = File(dir, "$id.avatar")

    companion object {
        private const val PEERS_LIMIT = 300
        // Twenty minutes, that is 1,200,000 ms.
        const val PEER_REFRESH_MS = 20 * 60 * 1000L
        const val PEER_ASK_GAP_MS = 30_000L
        private const val BATCH_MAX = 300

        /// Should an ask go out now?  Non-explicit asks trust the cache
        /// for the whole refresh window; explicit opens always ask.
        /// The ask gap keeps a rejected ask from looping.
        fun peerNeedsCheck(explicit: Boolean, checkedAt: Long?, askedAt: Long?, now: Long): Boolean =
            !(askedAt != null && now - askedAt < PEER_ASK_GAP_MS)
                && (explicit || checkedAt == null || now - checkedAt >= PEER_REFRESH_MS)
    }
}
