/*
 * Checks defaults and persistence of SettingsRepository, where writes are read back through a
 * fresh instance. It also checks two encrypted stores: IdentitySessionStore holds one session per
 * user, and DedupSeqStore holds per-user JSON snapshots and counters that one user's clear leaves
 * alone for the others.
 */
package org.torravik.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torravik.util.NotificationSoundEvent

/** Plain settings and the two encrypted preference stores. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun soundVibrationReactionAndReceiptChoices() {
        val repo = SettingsRepository(context)
        // An event never chosen reports its own defaultPresetId, and setting one event leaves the
        // others at theirs.
        assertEquals(NotificationSoundEvent.INCOMING_CALL.defaultPresetId, repo.soundChoice(NotificationSoundEvent.INCOMING_CALL))
        repo.setSoundChoice(NotificationSoundEvent.INCOMING_CALL, "content://media/ring/7")
        assertEquals("content://media/ring/7", repo.soundChoice(NotificationSoundEvent.INCOMING_CALL))
        assertEquals(NotificationSoundEvent.MESSAGE.defaultPresetId, repo.soundChoice(NotificationSoundEvent.MESSAGE))

        // All events vibrating reads as ON, some as PARTIAL, none as OFF.
        assertEquals(VibrationMasterState.ON, repo.vibrationMasterState())
        repo.setVibrationEnabled(NotificationSoundEvent.MESSAGE, false)
        assertEquals(VibrationMasterState.PARTIAL, repo.vibrationMasterState())
        repo.setVibrationEnabledForAllEvents(false)
        assertEquals(VibrationMasterState.OFF, repo.vibrationMasterState())

        assertEquals(MessageReactions.QUICK[0], repo.defaultReaction)
        repo.defaultReaction = "🔥"
        assertEquals("🔥", SettingsRepository(context).defaultReaction)
        // The word fire reads back as QUICK[0], while the emoji was kept.
        repo.defaultReaction = "fire"
        assertEquals(MessageReactions.QUICK[0], repo.defaultReaction)

        assertTrue(repo.isReadReceiptsEnabled)
        repo.isReadReceiptsEnabled = false
        assertFalse(SettingsRepository(context).isReadReceiptsEnabled)
        assertEquals(0.8f, repo.notificationVolume())
    }

    @Test
    fun sessionStoreKeepsOneEncryptedSessionPerUser() {
        val store = IdentitySessionStore(context)
        store.save("ana", "s1", "refresh-ana")
        store.save("bo", "s2", "refresh-bo")
        store.save("ana", "s3", "") // incomplete: ignored
        // A fresh instance reads ana's first session back, so that session was persisted and the
        // later incomplete save changed nothing.
        assertEquals(IdentitySessionStore.Session("s1", "refresh-ana"), IdentitySessionStore(context).load("ana"))

        store.delete("ana")
        assertNull(store.load("ana"))
        assertEquals(IdentitySessionStore.Session("s2", "refresh-bo"), store.load("bo"))
        // Neither the key names nor the values are stored in the clear.
        val raw = context.getSharedPreferences("torravik_human_sessions", Context.MODE_PRIVATE).all
        assertFalse(raw.keys.any { "bo." in it } || raw.values.any { "refresh-bo" in it.toString() })
    }

    @Test
    fun dedupStoreKeepsSequencesPerUserAndClearsOne() {
        val store = DedupSeqStore(context)
        store.saveSeqsJson("ana", """{"bo":4}""")
        store.saveSeqsJson("ana", "{}") // empty snapshots never overwrite
        store.saveCmdSeq("ana", 7)
        // A later 0 leaves the saved 7 in place.
        store.saveCmdSeq("ana", 0)
        store.saveFileSeq("ana", 3)
        store.saveSeenFilesJson("ana", """{"f1":1}""")
        store.saveResyncCursorsJson("ana", """{"bo":"c1"}""")
        store.saveCmdSeq("bo", 9)

        val reread = DedupSeqStore(context)
        assertEquals("""{"bo":4}""", reread.loadSeqsJson("ana"))
        assertEquals(listOf(7L, 3L), listOf(reread.loadCmdSeq("ana"), reread.loadFileSeq("ana")))
        assertEquals("""{"f1":1}""", reread.loadSeenFilesJson("ana"))
        assertEquals("""{"bo":"c1"}""", reread.loadResyncCursorsJson("ana"))
        // Unlike the sequence snapshot, an empty cursor map removes the saved one, so it then
        // loads as null.
        store.saveResyncCursorsJson("ana", "{}")
        assertNull(reread.loadResyncCursorsJson("ana"))

        // Clearing ana resets ana's snapshot to null and command sequence to 0, while bo keeps 9.
        store.clear("ana")
        assertNull(reread.loadSeqsJson("ana"))
        assertEquals(0L, reread.loadCmdSeq("ana"))
        assertEquals(9L, reread.loadCmdSeq("bo"))
    }
}
