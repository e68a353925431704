/*
 * Checks SharePayload.fromIntent, which turns a share intent into its stream Uris and optional
 * text and gives null when nothing usable is there, and that the manifest offers MainActivity for
 * both single and multiple sends.
 */
package org.torravik.share

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharePayloadTest {
    @Test
    fun sharedStreamsAndTextReachTheAppAndNothingElseDoes() {
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        val one = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, a)
        val many = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b)).putExtra(Intent.EXTRA_TEXT, "look")
        // A single send keeps its one stream and, with no EXTRA_TEXT, null text; the multiple send
        // keeps its streams in order together with its text.
        assertEquals(SharePayload(listOf(a), null), SharePayload.fromIntent(one))
        assertEquals(SharePayload(listOf(a, b), "look"), SharePayload.fromIntent(many))
        // A send whose only content is whitespace text gives null, so blank text alone is not a
        // payload.
        assertNull(SharePayload.fromIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")))
        // Any other action, here ACTION_VIEW even with a data Uri, gives null.
        assertNull(SharePayload.fromIntent(Intent(Intent.ACTION_VIEW, a)))

        // The share sheet offers the app for both.
        val pm = ApplicationProvider.getApplicationContext<android.content.Context>().packageManager
        for (intent in listOf(one, many)) {
            // single() throws when no activity or more than one matches, so exactly MainActivity
            // must handle each send.
            assertEquals("org.torravik.MainActivity", pm.queryIntentActivities(intent, 0).single().activityInfo.name)
        }
    }
}
