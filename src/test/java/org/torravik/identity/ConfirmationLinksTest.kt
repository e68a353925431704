/*
 * Checks that each of three confirmation-link parsers accepts only its own kind of link, and that
 * the manifest sends each such link to MainActivity. Parsers and links are paired by index, and
 * link i carries token t<i>, so one nested loop covers every pairing, and the inner checks try
 * altered forms of each parser's own link.
 */
package org.torravik.identity

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The three link parsers MainActivity applies to the same intent data, and the links' intent filters. */
@RunWith(RobolectricTestRunner::class)
class ConfirmationLinksTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val parsers = listOf<(Uri?) -> String?>(
        ::registrationConfirmationToken, ::emailChangeConfirmationToken, ::recoveryRedeemConfirmationToken,
    )
    /**
     * The index both picks the link kind and goes into its token, so a parser that returns another
     * link's token fails on the value, not only on nullness.
     */
    private val links = listOf("confirm-registration", "confirm-email", "recover").mapIndexed { i, kind -> "https://app-server.example/$kind?token=t$i" }

    @Test
    fun eachParserTakesOnlyItsOwnLink() {
        for ((i, parse) in parsers.withIndex()) {
            for ((j, link) in links.withIndex()) {
                // Only the diagonal, i == j, yields a token, the text after "token="; every other
                // pairing must give null.
                assertEquals("parser $i on $link", if (i == j) link.substringAfter("token=") else null, parse(Uri.parse(link)))
            }
            assertNull(parse(null))
            // Resolving an ACTION_VIEW for the link through the package manager checks the intent
            // filter declared for it.
            val handlers = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(links[i])), 0)
            assertEquals("org.torravik.MainActivity", handlers.single().activityInfo.name)
            // Each rejection alters one part of the parser's own link: the query removed, the
            // scheme swapped, a path segment added, and finally a mailto link with a token.
            assertNull(parse(Uri.parse(links[i].substringBefore('?'))))
            assertNull(parse(Uri.parse(links[i].replace("https:", "ftp:"))))
            assertNull(parse(Uri.parse(links[i].replace("?", "/x?"))))
            assertNull(parse(Uri.parse("mailto:recover?token=t2")))
        }
    }
}
