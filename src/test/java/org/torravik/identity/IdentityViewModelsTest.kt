/*
 * Runs RegistrationViewModel against a relay from RelayHarness and checks the error text it shows
 * for three refusals: a taken username, a malformed email and a confirmation token that has
 * already been redeemed. The view model resumes on the main looper, so each step is followed by
 * await, which drives that looper until the expected state appears.
 */
package org.torravik.identity

import android.os.Looper
import com.torravik.sdk.IdentityConnection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torravik.stubs.RelayHarness

/** The registration view model's refusals against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class IdentityViewModelsTest {
    @get:Rule val harness = RelayHarness()
    /**
     * Lazy, so the connection is built only after the rule's before() has started the relay and
     * relay.addr can be read.
     */
    private val connection by lazy { IdentityConnection(harness.relay.addr, false) }

    /** Runs the main looper, where the view model resumes, until [done] holds. */
    private fun await(done: () -> Boolean) {
        // The 10 ms real sleeps let work on other threads post back between idles; after ten
        // seconds check throws "timed out".
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun registrationRefusesATakenNameABadEmailAndASpentLink() {
        // alice is fully registered, which takes the name and also spends the confirmation token
        // that is redeemed a second time below.
        harness.signUp("alice")
        val vm = RegistrationViewModel()
        vm.username = "alice"
        vm.checkUsername(connection)
        // Not busy with an error set marks a refused check that has finished.
        await { !vm.busy && vm.error != null }
        assertEquals("That username isn't available", vm.error)

        vm.username = "bob"
        vm.checkUsername(connection)
        // A free name moves the flow on to the EMAIL phase.
        await { vm.phase == RegistrationPhase.EMAIL }
        vm.email = "bob at example.org"
        vm.submitEmail(connection)
        await { !vm.busy && vm.error != null }
        assertEquals("That email address doesn't look valid", vm.error)

        // The token signUp already confirmed for alice; redeeming it again must move the flow to
        // FAILED.
        vm.redeem(connection, harness.mailedToken("alice@example.org", "confirm-registration"))
        await { vm.phase == RegistrationPhase.FAILED }
        assertEquals("This confirmation link has expired or was already used", vm.error)
    }
}
