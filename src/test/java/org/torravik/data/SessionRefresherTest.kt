/*
 * Checks that SessionRefresher.accessToken spends the refresh token saved in IdentitySessionStore,
 * stores the rotated one, and caches the access token until invalidate. forget clears that cache,
 * which is why it runs before each test and before a spent token is put back.
 */
package org.torravik.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.torravik.sdk.IdentityException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torravik.stubs.RelayHarness

/** SessionRefresher against the relay, through IdentityService and the torravik_jni stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionRefresherTest {
    @get:Rule
    val harness = RelayHarness()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store by lazy { IdentitySessionStore(context) }

    @Before
    fun forgetCachedToken() = SessionRefresher.forget()

    /**
     * Blocks on accessToken for the user against the harness relay.
     */
    private fun token(user: String) = runBlocking { SessionRefresher.accessToken(context, user, harness.relay.addr, false) }

    @Test
    fun refreshesRotatesAndCachesUntilInvalidated() {
        val ana = harness.signUp("ana")
        store.save("ana", ana.sessionId, ana.refreshToken)

        // No token is cached yet, so this call refreshes, and the store then holds a new refresh
        // token.
        val first = token("ana")
        val rotated = store.load("ana")!!.refreshToken
        assertNotEquals(ana.refreshToken, rotated)
        // Cached: no second refresh spends the rotated token.
        assertEquals(first, token("ana"))
        assertEquals(rotated, store.load("ana")!!.refreshToken)

        // Invalidating the cached token makes the next call refresh again, rotating the stored
        // token once more.
        SessionRefresher.invalidate(first)
        val second = token("ana")
        assertNotEquals(first, second)
        assertNotEquals(rotated, store.load("ana")!!.refreshToken)
        // The refreshed token signs a client in.
        harness.connect("ana", ana.copy(accessToken = second))
    }

    @Test
    fun failsWithoutASessionOrWithASpentRefreshToken() {
        // With nothing saved for ana, the call fails with an IllegalStateException naming the
        // user.
        assertEquals("no stored session for ana",
            assertThrows(IllegalStateException::class.java) { token("ana") }.message)

        val ana = harness.signUp("ana")
        store.save("ana", ana.sessionId, ana.refreshToken)
        token("ana") // spends the first refresh token
        SessionRefresher.forget()
        // Put the spent token back: the server refuses it and the store keeps what it had.
        store.save("ana", ana.sessionId, ana.refreshToken)
        assertEquals("invalid_credentials", assertThrows(IdentityException::class.java) { token("ana") }.code)
        assertEquals(ana.refreshToken, store.load("ana")!!.refreshToken)
    }
}
