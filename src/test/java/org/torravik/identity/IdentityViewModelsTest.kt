package org.torravik.identity

import android.net.Uri
import android.os.Looper
import com.torravik.sdk.IdentityConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torravik.stubs.RelayHarness

/** The identity view models against the stand-in server, fed the links it mails. */
@RunWith(RobolectricTestRunner::class)
class IdentityViewModelsTest {
    @get:Rule val harness = RelayHarness()
    private val connection by lazy { IdentityConnection(harness.relay.addr, false) }

    /** Runs the main looper, where the view models resume, until [done] holds. */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun mailedLink(kind: String) = Uri.parse(harness.relay.outbox.last { it.kind == kind }.link)

    @Test
    fun registrationFromUsernameToCredentialsAndASpentLink() {
        val vm = RegistrationViewModel()
        vm.username = " alice "
        vm.checkUsername(connection)
        await { vm.phase == RegistrationPhase.EMAIL }
        vm.email = "alice@example.org"
        vm.submitEmail(connection)
        await { vm.phase == RegistrationPhase.WAITING_FOR_LINK }

        val token = registrationConfirmationToken(mailedLink("confirm-registration"))!!
        vm.redeem(connection, token)
        await { vm.phase == RegistrationPhase.CREDENTIALS }
        assertEquals("alice", vm.result!!.username)
        runBlocking { harness.identity.login("alice", vm.result!!.password, null) }

        val again = RegistrationViewModel()
        again.redeem(connection, token)
        await { again.phase == RegistrationPhase.FAILED }
        assertEquals("This confirmation link has expired or was already used", again.error)
        assertNull(again.result)
    }

    @Test
    fun recoveryByEmailLinkAndAWrongPhrase() {
        val user = harness.signUp("bob")
        val vm = RecoveryViewModel()
        vm.chooseEmailMethod()
        vm.email = "bob@example.org"
        vm.startRecovery(connection)
        await { vm.phase == RecoveryPhase.CODEWORD }
        assertEquals("b***@example.org", vm.maskedHint)
        vm.codeword = user.codeword
        vm.confirmRecovery(connection)
        await { vm.phase == RecoveryPhase.WAITING_FOR_LINK }

        vm.redeem(connection, recoveryRedeemConfirmationToken(mailedLink("recover"))!!)
        await { vm.phase == RecoveryPhase.CREDENTIALS }
        assertEquals("bob", vm.result!!.username)
        assertNotEquals(user.password, vm.result!!.password)

        vm.reset("bob")
        vm.chooseCodewordMethod()
        vm.directCodeword = "not the phrase"
        vm.recoverByCodewordDirect(connection)
        await { !vm.busy && vm.error != null }
        assertEquals("Unknown username or wrong recovery phrase", vm.error)
        assertEquals(RecoveryPhase.CODEWORD_DIRECT, vm.phase)
    }

    @Test
    fun emailChangeLinkConfirmsOnce() {
        val carl = harness.connect("carl")
        carl.client.changeEmail("carl@new.example.org", carl.user.codeword)
        carl.next("emailChanged")
        val token = emailChangeConfirmationToken(mailedLink("confirm-email"))!!

        val vm = EmailChangeConfirmViewModel()
        vm.redeem(connection, token)
        await { vm.phase == EmailChangeConfirmPhase.SUCCESS }
        vm.reset()
        vm.redeem(connection, token)
        await { vm.phase == EmailChangeConfirmPhase.FAILED }
        assertEquals("This confirmation link has expired or was already used", vm.error)
    }
}
