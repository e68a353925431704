/*
 * Persists per-account sync bookkeeping in an encrypted SharedPreferences file: JSON blobs for
 * sequences, seen files and resync cursors, plus two Long counters. Each key is the user id plus a
 * suffix such as ".seqs", so one file serves many accounts and clear drops one account's five
 * keys. Blank user ids turn reads into null or 0 and writes into no-ops; writes use apply, so they
 * are asynchronous.
 */
package org.torravik.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class DedupSeqStore(context: Context) {

    /**
     * Key names use deterministic AES256-SIV so the same name always finds its entry, while values
     * use AES256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "torravik_dedup_seqs",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun loadSeqsJson(userId: String): String? {
        if (userId.isBlank()) return null
        // A stored blank string or "{}" reads back as null, so an empty map looks the same as no
        // entry.
        return prefs.getString("$userId.seqs", null)?.takeIf { it.isNotBlank() && it != "{}" }
    }

    fun saveSeqsJson(userId: String, json: String) {
        if (userId.isBlank() || json.isBlank() || json == "{}") return
        prefs.edit().putString("$userId.seqs", json).apply()
    }

    fun loadCmdSeq(userId: String): Long {
        if (userId.isBlank()) return 0L
        return prefs.getLong("$userId.cmdseq", 0L)
    }

    fun saveCmdSeq(userId: String, seq: Long) {
        // Zero or negative values are dropped, so the stored counter keeps its last positive
        // value; load returns 0 when none exists.
        if (userId.isBlank() || seq <= 0L) return
        prefs.edit().putLong("$userId.cmdseq", seq).apply()
    }

    fun loadFileSeq(userId: String): Long {
        if (userId.isBlank()) return 0L
        return prefs.getLong("$userId.fileseq", 0L)
    }

    fun saveFileSeq(userId: String, seq: Long) {
        if (userId.isBlank() || seq <= 0L) return
        prefs.edit().putLong("$userId.fileseq", seq).apply()
    }

    fun loadSeenFilesJson(userId: String): String? {
        if (userId.isBlank()) return null
        return prefs.getString("$userId.seenfiles", null)?.takeIf { it.isNotBlank() && it != "{}" }
    }

    fun saveSeenFilesJson(userId: String, json: String) {
        if (userId.isBlank() || json.isBlank() || json == "{}") return
        prefs.edit().putString("$userId.seenfiles", json).apply()
    }

    fun loadResyncCursorsJson(userId: String): String? {
        if (userId.isBlank()) return null
        return prefs.getString("$userId.cursors", null)?.takeIf { it.isNotBlank() && it != "{}" }
    }

    fun saveResyncCursorsJson(userId: String, json: String) {
        // Unlike the other JSON savers this accepts "{}", though loadResyncCursorsJson still reads
        // it back as null.
        if (userId.isBlank() || json.isBlank()) return
        prefs.edit().putString("$userId.cursors", json).apply()
    }

    /** Removes every entry stored for one account. */
    fun clear(userId: String) {
        if (userId.isBlank()) return
        prefs.edit()
            .remove("$userId.seqs")
            .remove("$userId.cmdseq")
            .remove("$userId.fileseq")
            .remove("$userId.seenfiles")
            .remove("$userId.cursors")
            .apply()
    }
}
