package org.torravik.identity

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The three link parsers MainActivity applies to the same intent data, and the token stores. */
@RunWith(RobolectricTestRunner::class)
class ConfirmationLinksTest {
    private val parsers = listOf<(Uri?) -> String?>(
        ::registrationConfirmationToken, ::emailChangeConfirmationToken, ::recoveryRedeemConfirmationToken,
    )
    private val links = listOf("torravik://register?token=r1", "torravik://email-change?token=e2", "torravik://recover?token=p3")

    @Test
    fun eachParserTakesOnlyItsOwnLink() {
        for ((i, parse) in parsers.withIndex()) {
            for ((j, link) in links.withIndex()) {
                assertEquals("parser $i on $link", if (i == j) link.substringAfter("token=") else null, parse(Uri.parse(link)))
            }
            assertNull(parse(null))
            assertNull(parse(Uri.parse("https://register/?token=x")))
            assertNull(parse(Uri.parse(links[i].substringBefore('?'))))
            assertNull(parse(Uri.parse("mailto:register")))
        }
    }

    @Test
    fun storedTokensSurviveANewInstanceAndStayApart() {
        val context: Context = ApplicationProvider.getApplicationContext()
        PendingRegistrationTokenStore(context).save("r1")
        PendingEmailChangeTokenStore(context).save("e2")
        assertEquals("r1", PendingRegistrationTokenStore(context).load())
        assertEquals("e2", PendingEmailChangeTokenStore(context).load())
        assertNull(PendingRecoveryRedeemTokenStore(context).load())

        PendingRegistrationTokenStore(context).clear()
        assertNull(PendingRegistrationTokenStore(context).load())
        assertEquals("e2", PendingEmailChangeTokenStore(context).load())
    }
}
