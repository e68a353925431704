package org.torravik.profile

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torravik.stubs.RelayHarness

/** The own profile saved and read back through the stand-in server, and a peer's view of it. */
@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    @get:Rule val harness = RelayHarness()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun saveLoadRoundTripWithAvatarAndPeerView() {
        val alice = harness.connect("alice")
        val store = ProfileStore(context)
        store.attach(alice.client, "alice")
        await { store.profile.email != null }

        val draft = ProfileDraft(
            givenName = ProfileField("Alice", ProfileVisibility.EVERYONE),
            notes = ProfileField("likes tea", ProfileVisibility.ONLY_ME),
            phones = listOf(ProfileField("+1 555 0100", ProfileVisibility.CONTACTS)),
            avatarColor = "#3366CC",
            avatarEmoji = "🙂",
            email = "alice@example.org",
        )
        store.save(draft)
        await { store.savedCount == 1 }
        assertEquals(draft, store.profile)
        assertNull(store.saveError)

        // A photo is uploaded once the profile save is acknowledged, then fetched back.
        val photo = byteArrayOf(1, 2, 3, 4)
        store.save(draft.copy(avatar = photo, avatarColor = null, avatarEmoji = null))
        await { store.savedCount == 2 && store.profile.avatar != null }
        assertArrayEquals(photo, store.profile.avatar)

        // The cache paints a new store before any fetch.
        val cached = ProfileStore(context)
        cached.use("alice")
        assertEquals(store.profile, cached.profile)

        // A stranger sees the public name, not the notes or the contacts-only phone.
        val bob = harness.connect("bob")
        val peers = ProfileStore(context)
        peers.attach(bob.client, "bob")
        peers.loadPeer("alice")
        await { peers.peers["alice"]?.avatar != null }
        val seen = peers.peers.getValue("alice")
        assertEquals("Alice", seen.givenName.value)
        assertEquals("", seen.notes.value)
        assertEquals(emptyList<ProfileField>(), seen.phones)
        assertArrayEquals(photo, seen.avatar)
        assertNull(seen.email)
    }
}
