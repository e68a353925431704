// Stands in for the app's server behind torravik_jni: accounts and sign-in (the identity
// service), sessions, messages, files, calls and their media, profiles, avatars, contact sync and
// push registrations. A small relay bound to 127.0.0.1, dialled by the stand-in library at the
// address in the app's settings. Nothing is mailed: mails land in [Relay.outbox] (and in a file
// when started as a process, see README.md).
package org.torravik.stubs

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Relay private constructor(private val server: ServerSocket, private val outboxFile: File?) : Closeable {
    /** "127.0.0.1:port": the address to put in the app's settings, TorravikConfig and IdentityConnection. */
    val addr: String = "127.0.0.1:${server.localPort}"

    /** Every mail the relay has sent (confirmation, recovery and e-mail change links), oldest first. */
    val outbox: MutableList<Mail> = CopyOnWriteArrayList()

    /** The last push registration of each user, as the client sent it. */
    val pushRegistrations: MutableMap<String, JSONObject> = ConcurrentHashMap()

    /** Diagnostic logs uploaded by the clients. */
    val diagnosticLogs: MutableList<StoredFile> = CopyOnWriteArrayList()

    data class Mail(val to: String, val kind: String, val token: String, val link: String)
    class StoredFile(val id: String, val from: String, val to: String, val name: String, val file: File)

    private class Account(val username: String, var password: String, var codeword: String, var email: String) {
        var profile = JSONObject()
        var profileRev = 0L
        var avatar: ByteArray? = null
        var avatarRev = 0L
        val contacts = LinkedHashMap<String, JSONObject>()
        val contactSeqs = HashMap<String, Long>()
        var contactSeq = 0L
        /** What was sent to this user, replayed past the cursors a client brings to its hello. */
        val mailbox = ArrayList<Stored>()
        val messageSeqs = HashMap<String, Long>()
        var cmdSeq = 0L
        var fileSeq = 0L
        var lastSeen = 0L
        var failures = 0
        var lockedUntil = 0L
    }

    private class Stored(val stream: String, val sender: String, val seq: Long, val frame: JSONObject)
    private class Session(val id: String, val username: String, var refreshToken: String) { var revoked = false }
    private class Token(val session: Session, val expiresAt: Long)
    private class Call(val id: String, val caller: Peer, val callee: String, val room: String, val kind: String) {
        var state = "ringing"
        var answeredBy: Peer? = null
    }
    private class Stream(val call: Call, val id: Int)

    private class Peer(val wire: Wire, val account: Account, val session: Session) {
        val streams = HashMap<Int, Stream>()
        var background = false
        fun send(frame: JSONObject) {
            try { wire.send(frame) } catch (_: IOException) { wire.close() }
        }
    }

    private val dir = Files.createTempDirectory("torravik-relay").toFile()
    private val open = CopyOnWriteArraySet<Wire>()
    private val accounts = HashMap<String, Account>()
    private val registrations = HashMap<String, Pair<String, String>>()
    private val recoveries = HashMap<String, String>()
    private val recoveryLinks = HashMap<String, String>()
    private val emailChanges = HashMap<String, Pair<String, String>>()
    private val lastMailAt = HashMap<String, Long>()
    private val sessions = HashMap<String, Session>()
    private val tokens = HashMap<String, Token>()
    private val peers = ArrayList<Peer>()
    private val calls = HashMap<String, Call>()
    private val rooms = HashMap<String, MutableSet<Peer>>()
    private val files = HashMap<String, StoredFile>()
    private var nextStreamId = 65_536

    private val now get() = System.currentTimeMillis()

    override fun close() {
        server.close()
        open.forEach(Wire::close)
        dir.deleteRecursively()
    }

    private fun acceptLoop() {
        while (true) {
            val socket = try { server.accept() } catch (_: IOException) { return }
            thread(isDaemon = true, name = "relay-connection") {
                val wire = Wire(socket).also(open::add)
                try {
                    serve(wire)
                } catch (_: IOException) {
                } catch (_: JSONException) {
                } finally {
                    open.remove(wire)
                    wire.close()
                }
            }
        }
    }

    /** The first frame says what the connection is for: a session, a transfer, or identity requests. */
    private fun serve(wire: Wire) {
        var request = wire.read() ?: return
        when (request.optString("op")) {
            "hello" -> session(wire, request)
            "upload" -> upload(wire, request)
            "download" -> download(wire, request)
            else -> while (true) {
                wire.send(identity(request))
                request = wire.read() ?: return
            }
        }
    }

    // ---- identity ----

    private fun identity(r: JSONObject): JSONObject = synchronized(this) {
        val name = r.optString("username").trim().lowercase()
        val token = r.optString("token")
        when (r.optString("op")) {
            "check_username" -> nameProblem(name)?.let { frame("available" to false, "reason" to it) }
                ?: frame("available" to true)
            "submit_email" -> {
                val email = r.optString("email").trim().lowercase()
                nameProblem(name)?.let { return error("username_$it") }
                if (!EMAIL.matches(email)) return error("email_invalid")
                val wait = (lastMailAt[email] ?: 0L) + MAIL_INTERVAL_MS - now
                if (wait > 0) return error("too_many_attempts", wait)
                val link = randomHex(32)
                registrations[link] = name to email
                mail(email, "confirm-registration", link)
                frame("status" to "confirmation_sent")
            }
            "confirm_registration" -> {
                val (username, email) = registrations.remove(token) ?: return error("token_expired_or_used")
                if (username in accounts) return error("username_taken")
                credentials(Account(username, randomHex(16), newCodeword(), email).also { accounts[username] = it })
            }
            "login" -> {
                val account = accounts[name]
                locked(account)?.let { return it }
                if (account == null || account.password != r.optString("password")) return failed(account)
                account.failures = 0
                val session = newSession(account)
                frame("session_id" to session.id, "access_token" to accessToken(session),
                    "refresh_token" to session.refreshToken, "expires_in" to TOKEN_SECONDS)
            }
            "refresh" -> {
                val session = sessions[r.optString("session_id")]
                if (session == null || session.revoked) return error("session_revoked")
                if (session.refreshToken != r.optString("refresh_token")) return error("invalid_credentials")
                session.refreshToken = randomHex(32)
                frame("access_token" to accessToken(session), "refresh_token" to session.refreshToken,
                    "expires_in" to TOKEN_SECONDS)
            }
            "recovery_start" -> {
                val email = r.optString("email").trim().lowercase()
                if (!EMAIL.matches(email)) return error("email_invalid")
                // Answered alike whether or not an account has this address.
                val recovery = randomHex(32)
                recoveries[recovery] = email
                frame("recovery_token" to recovery, "masked_hint" to email.take(1) + "***" + email.substring(email.indexOf('@')))
            }
            "recovery_confirm" -> {
                val email = recoveries[token] ?: return error("token_expired_or_used")
                val account = accounts.values.firstOrNull { it.email == email }
                locked(account)?.let { return it }
                if (account == null || account.codeword != r.optString("codeword").trim()) return failed(account)
                recoveries.remove(token)
                val link = randomHex(32)
                recoveryLinks[link] = account.username
                mail(email, "recover", link)
                frame("status" to "recovery_link_sent")
            }
            "recovery_redeem" -> {
                val account = recoveryLinks.remove(token)?.let(accounts::get) ?: return error("token_expired_or_used")
                recovered(account)
            }
            "recover_by_codeword" -> {
                val account = accounts[name]
                locked(account)?.let { return it }
                if (account == null || account.codeword != r.optString("codeword").trim()) return failed(account)
                account.failures = 0
                recovered(account)
            }
            "confirm_email_change" -> {
                val (username, email) = emailChanges.remove(token) ?: return error("token_expired_or_used")
                accounts.getValue(username).email = email
                frame("status" to "email_changed", "username" to username, "email" to email)
            }
            else -> error("unknown_request")
        }
    }

    private fun nameProblem(name: String): String? = when {
        name.length !in 3..32 || name.startsWith('_') || name.endsWith('_') ||
            !name.all { it in 'a'..'z' || it in '0'..'9' || it == '_' } -> "not_allowed"
        name in RESERVED -> "reserved"
        name in accounts -> "taken"
        else -> null
    }

    private fun error(code: String, waitMs: Long? = null) =
        frame("error" to code, "retry_after" to waitMs?.let { ((it + 999) / 1000).toInt() })

    private fun locked(account: Account?): JSONObject? =
        account?.lockedUntil?.takeIf { it > now }?.let { error("too_many_attempts", it - now) }

    /** A wrong password or codeword; the fifth in a row locks the account for a while. */
    private fun failed(account: Account?): JSONObject {
        if (account != null && ++account.failures >= MAX_FAILURES) {
            account.failures = 0
            account.lockedUntil = now + LOCK_MS
        }
        return error("invalid_credentials")
    }

    private fun newSession(account: Account) =
        Session(randomHex(16), account.username, randomHex(32)).also { sessions[it.id] = it }

    private fun accessToken(session: Session) =
        randomHex(40).also { tokens[it] = Token(session, now + TOKEN_SECONDS * 1000L) }

    private fun newCodeword() = List(3) { randomHex(4) }.joinToString("-")

    /** A recovered account gets a new password and a new codeword. */
    private fun recovered(account: Account): JSONObject {
        account.password = randomHex(16)
        account.codeword = newCodeword()
        return credentials(account)
    }

    private fun credentials(account: Account): JSONObject {
        val session = newSession(account)
        return frame("username" to account.username, "password" to account.password, "codeword" to account.codeword,
            "session_id" to session.id, "access_token" to accessToken(session), "refresh_token" to session.refreshToken)
    }

    private fun mail(to: String, kind: String, token: String) {
        val mail = Mail(to, kind, token, "http://$addr/$kind?token=$token")
        outbox += mail
        lastMailAt[to] = now
        outboxFile?.appendText(frame("to" to to, "kind" to kind, "token" to token, "link" to mail.link).toString() + "\n")
    }

    // ---- sessions ----

    private fun session(wire: Wire, hello: JSONObject) {
        val peer = synchronized(this) {
            val token = tokens[hello.optString("token")]
            if (token == null || token.session.revoked || token.expiresAt < now) {
                wire.send(frame("ev" to "rejected", "reason" to REJECTED))
                return
            }
            val peer = Peer(wire, accounts.getValue(token.session.username), token.session)
            peer.background = hello.optBoolean("background")
            peers += peer
            wire.send(frame("ev" to "welcome", "user" to peer.account.username))
            replay(peer, hello)
            peer
        }
        try {
            while (true) {
                val f = wire.read() ?: break
                synchronized(this) {
                    try { handle(peer, f) } catch (e: JSONException) { peer.send(log("error", "bad request: ${e.message}")) }
                }
            }
        } finally {
            synchronized(this) { drop(peer) }
        }
    }

    private fun replay(peer: Peer, hello: JSONObject) {
        val seqs = hello.optJSONObject("seqs") ?: JSONObject()
        for (s in peer.account.mailbox) {
            val seen = when (s.stream) {
                "message" -> seqs.optLong(s.sender)
                "cmd" -> hello.optLong("cmd_seq")
                else -> hello.optLong("file_seq")
            }
            if (s.seq > seen) peer.send(s.frame)
        }
    }

    private fun drop(peer: Peer) {
        peers -= peer
        rooms.values.forEach { it -= peer }
        peer.account.lastSeen = now
        calls.values.filter { it.state != "ended" && (it.caller === peer || it.answeredBy === peer) }
            .forEach { end(it, "call_ended", "peer disconnected", peer) }
    }

    private fun peersOf(username: String) = peers.filter { it.account.username == username }

    private fun log(level: String, msg: String) = frame("ev" to "log", "level" to level, "msg" to msg)

    private fun status(vararg pairs: Pair<String, Any?>) = frame("ev" to "status", "data" to frame(*pairs))

    /** Stores [frame] for [to] under the next seq of its stream, then pushes it to every live session. */
    private fun deliver(to: Account, stream: String, sender: String, frame: JSONObject) {
        val seq = when (stream) {
            "message" -> ((to.messageSeqs[sender] ?: 0L) + 1).also { to.messageSeqs[sender] = it }
            "cmd" -> ++to.cmdSeq
            else -> ++to.fileSeq
        }
        frame.put("seq", seq)
        to.mailbox += Stored(stream, sender, seq, frame)
        peersOf(to.username).forEach { it.send(frame) }
    }

    private fun handle(peer: Peer, f: JSONObject) {
        val me = peer.account
        val to by lazy { accounts[f.getString("to")] }
        val req = f.optString("req_id")
        when (val op = f.getString("op")) {
            "text" -> {
                val target = to ?: return peer.send(log("error", "no such user: ${f.getString("to")}"))
                val id = f.getString("id")
                deliver(target, "message", me.username, frame("ev" to "message", "from" to me.username,
                    "to" to target.username, "id" to id, "body" to f.getString("body"), "ts" to now))
                peer.send(status("type" to "sent", "message_id" to id))
            }
            "event" -> {
                val target = to ?: return peer.send(log("error", "no such user: ${f.getString("to")}"))
                deliver(target, "cmd", me.username, frame("ev" to "event", "data" to frame("sender" to me.username,
                    "target" to target.username, "message_id" to f.getString("id"), "kind" to f.getString("kind"),
                    "ts" to now, "body" to f.getJSONObject("body"))))
            }
            "typing" -> peersOf(f.getString("to"))
                .forEach { it.send(status("type" to "typing", "user_id" to me.username, "typing" to f.getBoolean("typing"))) }
            "presence" -> {
                val user = f.getString("user")
                val online = peersOf(user).isNotEmpty()
                peer.send(status("type" to "presence", "user_id" to user, "online" to online,
                    "last_seen" to (if (online) now else accounts[user]?.lastSeen ?: 0L) / 1000))
            }
            "delete", "clear" -> {
                val scope = f.getString("scope")
                if (scope == "for_me") return
                val target = to ?: return peer.send(log("error", "no such user: ${f.getString("to")}"))
                val data = if (op == "delete") frame("peer_id" to me.username, "message_id" to f.getString("message_id"))
                    else frame("peer_id" to me.username, "ts" to now, "scope" to scope)
                deliver(target, "cmd", me.username, frame("ev" to if (op == "delete") "deleted" else "cleared", "data" to data))
            }
            "search" -> {
                val prefix = f.getString("prefix").trim().lowercase()
                val matches = if (prefix.isEmpty()) emptyList()
                    else accounts.keys.filter { it.startsWith(prefix) && it != me.username }.sorted().take(SEARCH_LIMIT)
                peer.send(frame("ev" to "search", "data" to frame("matches" to JSONArray(matches))))
            }
            "join_room" -> rooms.getOrPut(f.getString("room")) { HashSet() } += peer
            "leave_room" -> rooms[f.getString("room")]?.remove(peer)
            "room_text" -> rooms[f.getString("room")]?.filter { it !== peer }?.forEach {
                it.send(frame("ev" to "message", "from" to me.username, "to" to f.getString("room"),
                    "id" to f.getString("id"), "body" to f.getString("body"), "ts" to now))
            }
            "call_start", "call_answer", "call_join", "hangup", "call_cancel", "call_status", "audio", "video" -> call(peer, op, f)
            "change_password" -> peer.send(frame("ev" to "password_changed", "data" to
                if (f.getString("codeword").trim() != me.codeword) frame("status" to "failed", "error" to "invalid_credentials")
                else frame("status" to "changed", "password" to randomHex(16).also { me.password = it })))
            "change_email" -> {
                val email = f.getString("email").trim().lowercase()
                val error = when {
                    f.getString("codeword").trim() != me.codeword -> "invalid_credentials"
                    !EMAIL.matches(email) -> "email_invalid"
                    else -> null
                }
                if (error == null) {
                    val link = randomHex(32)
                    emailChanges[link] = me.username to email
                    mail(email, "confirm-email", link)
                }
                peer.send(frame("ev" to "email_changed", "status" to if (error == null) "confirmation_sent" else "failed",
                    "error" to (error ?: "")))
            }
            "push_register" -> {
                val ok = f.optString("token").isNotBlank()
                if (ok) pushRegistrations[me.username] = f.apply { remove("op") }
                peer.send(frame("ev" to "push", "status" to if (ok) "registered" else "failed", "error" to if (ok) "" else "missing_token"))
            }
            "push_unregister" -> {
                pushRegistrations -= me.username
                peer.send(frame("ev" to "push", "status" to "unregistered", "error" to ""))
            }
            "background" -> peer.background = f.getBoolean("on")
            "logout" -> {
                val session = sessions[f.getString("session_id")]?.takeIf { it.username == me.username }
                    ?: return peer.send(log("error", "no such session"))
                session.revoked = true
                peers.filter { it.session === session }.forEach {
                    it.send(frame("ev" to "bye", "reason" to "$REJECTED (session revoked)"))
                    it.wire.close()
                }
            }
            "profile_get", "profiles_get", "profile_set", "avatar_put", "avatar_delete", "avatar_get" -> profile(peer, op, req, f)
            "contacts_upsert" -> {
                val list = f.getJSONArray("contacts")
                val accepted = JSONArray()
                val rejected = JSONArray()
                for (i in 0 until list.length()) {
                    val c = list.optJSONObject(i)
                    if (c == null || c.optString("torravik_id").isEmpty() || c.opt("updated_at") !is Number) {
                        rejected.put(frame("index" to i, "error" to "invalid: torravik_id or updated_at"))
                    } else {
                        accepted.put(storeContact(me, c))
                    }
                }
                peer.send(frame("ev" to "contacts", "data" to frame("op" to "result", "req_id" to req,
                    "contacts" to accepted, "rejected" to rejected)))
                pushContacts(peer, accepted)
            }
            "contacts_delete" -> {
                val ids = f.getJSONArray("ids")
                val stored = JSONArray()
                for (i in 0 until ids.length()) {
                    stored.put(storeContact(me, frame("torravik_id" to ids.getString(i), "updated_at" to f.getLong("updated_at"), "deleted" to true)))
                }
                peer.send(frame("ev" to "contacts", "data" to frame("op" to "result", "req_id" to req)))
                pushContacts(peer, stored)
            }
            "contacts_sync" -> {
                val since = f.optJSONObject("cursor")?.optLong("seq") ?: 0L
                val changed = me.contacts.values.filter { me.contactSeqs.getValue(it.getString("torravik_id")) > since }
                    .sortedBy { me.contactSeqs.getValue(it.getString("torravik_id")) }
                val pages = changed.chunked(SYNC_PAGE).ifEmpty { listOf(emptyList()) }
                pages.forEachIndexed { i, page ->
                    val last = page.lastOrNull()?.let { me.contactSeqs.getValue(it.getString("torravik_id")) } ?: since
                    peer.send(frame("ev" to "contacts", "data" to frame("op" to "changes", "req_id" to req,
                        "contacts" to JSONArray(page), "more" to (i < pages.lastIndex), "cursor" to frame("seq" to last))))
                }
            }
            else -> peer.send(log("error", "unknown request: $op"))
        }
    }

    /** Last writer wins by updated_at; returns the record that stands. */
    /** The user's other devices get the stored [records] at once, as a page of changes outside any pull. */
    private fun pushContacts(from: Peer, records: JSONArray) = peersOf(from.account.username).filter { it !== from }
        .forEach { it.send(frame("ev" to "contacts", "data" to frame("op" to "changes", "contacts" to records))) }

    private fun storeContact(account: Account, record: JSONObject): JSONObject {
        val id = record.getString("torravik_id")
        val old = account.contacts[id]
        if (old == null || record.getLong("updated_at") >= old.getLong("updated_at")) {
            account.contacts[id] = record
            account.contactSeqs[id] = ++account.contactSeq
        }
        return account.contacts.getValue(id)
    }

    // ---- calls ----

    private fun call(peer: Peer, op: String, f: JSONObject) {
        val call = calls[f.optString("call_id")]
        when (op) {
            "call_start" -> {
                val callee = f.getString("callee")
                if (callee !in accounts || callee == peer.account.username) {
                    return peer.send(frame("ev" to "op_error", "frame" to FRAME_INVITE, "message" to "no such user: $callee"))
                }
                val c = Call(randomHex(16), peer, callee, f.getString("room"), f.getString("kind")).also { calls[it.id] = it }
                peer.send(frame("ev" to "call_ack", "call_id" to c.id, "callee" to callee, "room" to c.room, "kind" to c.kind))
                peersOf(callee).forEach {
                    it.send(frame("ev" to "call_invite", "call_id" to c.id, "caller" to peer.account.username, "room" to c.room, "kind" to c.kind))
                }
            }
            "call_answer" -> {
                if (call == null || call.state != "ringing" || call.callee != peer.account.username) {
                    return peer.send(frame("ev" to "op_error", "frame" to FRAME_ANSWERED, "message" to "no ringing call ${f.optString("call_id")}"))
                }
                call.state = "active"
                call.answeredBy = peer
                peer.streams[f.getInt("stream")] = Stream(call, nextStreamId++)
                call.caller.send(frame("ev" to "call_answered", "call_id" to call.id, "room" to call.room))
            }
            "call_join" -> {
                if (call == null || call.state != "active" || (call.caller !== peer && call.answeredBy !== peer)) {
                    return peer.send(frame("ev" to "op_error", "frame" to FRAME_ANSWERED, "message" to "no active call ${f.optString("call_id")}"))
                }
                peer.streams[f.getInt("stream")] = Stream(call, nextStreamId++)
            }
            "hangup" -> {
                val stream = peer.streams[f.getInt("stream")]
                    ?: return peer.send(frame("ev" to "op_error", "frame" to FRAME_ENDED, "message" to "no call on stream ${f.getInt("stream")}"))
                end(stream.call, "call_ended", "hangup", peer)
            }
            "call_cancel" -> {
                if (call == null) return peer.send(frame("ev" to "op_error", "frame" to FRAME_CANCEL, "message" to "no such call"))
                if (call.state != "ended") end(call, "call_cancelled", f.getString("reason"), peer)
            }
            "call_status" -> peer.send(frame("ev" to "call_status", "call_id" to f.getString("call_id"), "state" to (call?.state ?: "unknown")))
            else -> {
                // Media: relayed to the other party under the sender's server-wide stream id.
                val stream = peer.streams[f.getInt("stream")] ?: return
                f.put("ev", f.remove("op")).put("stream", stream.id)
                peers.filter { it !== peer && it.streams.values.any { s -> s.call === stream.call } }.forEach { it.send(f) }
            }
        }
    }

    private fun end(call: Call, event: String, reason: String, by: Peer) {
        call.state = "ended"
        val parties = call.answeredBy?.let { listOf(call.caller, it) } ?: (listOf(call.caller) + peersOf(call.callee))
        parties.filter { it !== by }.forEach { it.send(frame("ev" to event, "call_id" to call.id, "reason" to reason)) }
        peers.forEach { p -> p.streams.values.removeAll { it.call === call } }
    }

    // ---- profiles ----

    private fun profile(peer: Peer, op: String, req: String, f: JSONObject) {
        val me = peer.account
        val target = f.optString("target").ifEmpty { me.username }
        fun reply(data: JSONObject) = peer.send(frame("ev" to "profile", "data" to data.put("req_id", req)))
        fun own() = reply(frame("op" to "result", "username" to me.username, "profile" to view(me, me)))
        when (op) {
            "profile_get" -> {
                val account = accounts[target] ?: return reply(frame("op" to "error", "username" to target, "error" to "not_found"))
                val rev = f.getLong("rev")
                reply(if (rev > 0 && rev == account.profileRev) frame("op" to "result", "username" to target, "not_modified" to true)
                    else frame("op" to "result", "username" to target, "profile" to view(account, me)))
            }
            "profiles_get" -> {
                val revs = f.getJSONObject("revs")
                val profiles = JSONArray()
                val gone = JSONArray()
                for (name in revs.keys()) {
                    val account = accounts[name]
                    if (account == null) gone.put(name) else if (revs.optLong(name) != account.profileRev) profiles.put(view(account, me))
                }
                reply(frame("op" to "result", "profiles" to profiles, "gone" to gone))
            }
            "profile_set" -> {
                me.profile = f.getJSONObject("data")
                me.profileRev++
                own()
            }
            "avatar_put", "avatar_delete" -> {
                me.avatar = if (op == "avatar_put") f.bytes("image") else null
                me.avatarRev++
                me.profileRev++
                val public = f.optInt("public", -1)
                if (public >= 0) {
                    val avatar = me.profile.optJSONObject("avatar") ?: JSONObject().also { me.profile.put("avatar", it) }
                    avatar.put("public", public == 1).put("visibility", if (public == 1) "everyone" else "contacts")
                }
                own()
            }
            "avatar_get" -> {
                val account = accounts[target]
                val image = account?.avatar?.takeIf { shown(account, me, account.profile.optJSONObject("avatar")) }
                val data = when {
                    account == null || image == null -> frame("op" to "error", "username" to target, "error" to "not_found")
                    f.getLong("rev") == account.avatarRev -> frame("op" to "avatar", "username" to target,
                        "avatar_rev" to account.avatarRev, "not_modified" to true)
                    else -> frame("op" to "avatar", "username" to target, "avatar_rev" to account.avatarRev)
                }
                peer.send(frame("ev" to "avatar", "data" to data.put("req_id", req),
                    "image" to image?.takeIf { data.optString("op") == "avatar" && !data.optBoolean("not_modified") }?.base64()))
            }
        }
    }

    /** Whether [viewer] may see a part of [owner]'s profile with this {public, visibility} envelope. */
    private fun shown(owner: Account, viewer: Account, part: JSONObject?): Boolean = owner === viewer ||
        when (part?.optString("visibility")) {
            "everyone" -> true
            "contacts" -> owner.contacts[viewer.username]?.optBoolean("deleted") == false
            "only_me" -> false
            else -> part?.optBoolean("public", true) ?: true
        }

    /** [owner]'s published profile as [viewer] sees it. */
    private fun view(owner: Account, viewer: Account): JSONObject {
        val v = JSONObject(owner.profile.toString())
        v.optJSONObject("fields")?.let { fields ->
            fields.keys().asSequence().toList().forEach { if (!shown(owner, viewer, fields.optJSONObject(it))) fields.remove(it) }
        }
        v.optJSONArray("phones")?.let { phones ->
            v.put("phones", JSONArray((0 until phones.length()).mapNotNull(phones::optJSONObject).filter { shown(owner, viewer, it) }))
        }
        val avatar = v.optJSONObject("avatar") ?: JSONObject().also { v.put("avatar", it) }
        if (owner.avatar != null && shown(owner, viewer, avatar)) avatar.put("kind", "photo")
        if (owner === viewer) v.put("email", owner.email)
        return v.put("username", owner.username).put("rev", owner.profileRev).put("avatar_rev", owner.avatarRev)
    }

    // ---- files ----

    private fun upload(wire: Wire, r: JSONObject) {
        val diagnostic = r.optBoolean("diag")
        val to = r.optString("to")
        val from = synchronized(this) {
            val token = tokens[r.optString("token")]?.takeIf { !it.session.revoked && it.expiresAt > now }
            val refusal = when {
                token == null -> "unauthorized"
                !diagnostic && to !in accounts -> "no such user: $to"
                else -> null
            }
            if (refusal != null) return wire.send(frame("ev" to "error", "error" to refusal))
            token!!.session.username
        }
        val stored = StoredFile(randomHex(16), from, to, File(r.getString("name")).name, File(dir, randomHex(16)))
        wire.send(frame("ev" to "upload_ok", "file_id" to stored.id))
        stored.file.outputStream().use { out ->
            while (true) {
                val f = wire.read()
                when (f?.optString("op")) {
                    "chunk" -> {
                        out.write(f.bytes("data"))
                        wire.send(frame("ev" to "chunk_ok"))
                    }
                    "done" -> break
                    else -> {
                        stored.file.delete()
                        return
                    }
                }
            }
        }
        synchronized(this) {
            if (diagnostic) {
                diagnosticLogs += stored
            } else {
                files[stored.id] = stored
                deliver(accounts.getValue(to), "file", from, frame("ev" to "file", "file_id" to stored.id,
                    "name" to stored.name, "size" to stored.file.length(), "from" to from))
            }
        }
        wire.send(frame("ev" to "stored"))
    }

    private fun download(wire: Wire, r: JSONObject) {
        val stored = synchronized(this) {
            val token = tokens[r.optString("token")]?.takeIf { !it.session.revoked && it.expiresAt > now }
                ?: return wire.send(frame("ev" to "error", "error" to "unauthorized"))
            files[r.optString("file_id")]?.takeIf { it.to == token.session.username && it.file.exists() }
                ?: return wire.send(frame("ev" to "error", "error" to "expired"))
        }
        wire.send(frame("ev" to "download_ok", "name" to stored.name, "size" to stored.file.length()))
        stored.file.inputStream().use { input ->
            val buffer = ByteArray(CHUNK)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                wire.send(frame("ev" to "chunk", "data" to buffer.copyOf(n).base64()))
                // The client asks for each next chunk, or cancels.
                if (wire.read()?.optString("op") != "next") return
            }
        }
        wire.send(frame("ev" to "eof"))
    }

    companion object {
        internal const val CHUNK = 64 * 1024
        private const val TOKEN_SECONDS = 3600
        private const val MAIL_INTERVAL_MS = 30_000L
        private const val MAX_FAILURES = 5
        private const val LOCK_MS = 60_000L
        private const val SEARCH_LIMIT = 20
        private const val SYNC_PAGE = 100
        private const val FRAME_INVITE = 0x40
        private const val FRAME_ANSWERED = 0x43
        private const val FRAME_CANCEL = 0x46
        private const val FRAME_ENDED = 0x47
        /** Recognised by the app's ConnectionPolicy as an authoritative auth rejection. */
        const val REJECTED = "server rejected the access token"
        private val RESERVED = setOf("admin", "root", "support", "system", "torravik")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}")

        /** Starts a relay on 127.0.0.1:[port] (0: any free port); mails also go to [outboxFile] as JSON lines. */
        fun start(port: Int = 0, outboxFile: File? = null): Relay {
            val relay = Relay(ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), outboxFile)
            thread(isDaemon = true, name = "relay-accept") { relay.acceptLoop() }
            return relay
        }

        /** As a process: `Relay [port (8443)] [outbox file (relay-outbox.jsonl)]`, until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val outbox = File(args.getOrElse(1) { "relay-outbox.jsonl" })
            val relay = start(args.getOrNull(0)?.toInt() ?: 8443, outbox)
            println("Torravik relay on ${relay.addr}; mails go to ${outbox.absolutePath}")
            Thread.currentThread().join()
        }
    }
}
