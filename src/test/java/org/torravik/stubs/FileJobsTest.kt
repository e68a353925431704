package org.torravik.stubs

import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** File transfer through TorravikClient: upload, announcement, download, cancels, diagnostic log. */
@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    @get:Rule val harness = RelayHarness()
    private lateinit var alice: Probe
    private lateinit var bob: Probe
    /** Three relay chunks' worth, so transfers report progress more than once. */
    private val bytes = Random(7).nextBytes(3 * 64 * 1024 - 100)

    @Before
    fun connectBoth() {
        alice = harness.connect("alice")
        bob = harness.connect("bob")
    }

    /** The last progress report of a transfer, after those before it. */
    private fun Probe.progressUntilDone(): List<Any?> {
        var report: List<Any?>
        do report = next("progress") while (report[2] != report[3])
        return report
    }

    @Test
    fun `a file sent is announced to the peer and downloaded into its download dir`() {
        alice.client.sendFileAsync("bob", harness.file("photo.jpg", bytes).path)
        val uploaded = alice.progressUntilDone()
        assertEquals(listOf("upload", bytes.size.toLong()), uploaded.drop(1).take(2))
        val (fileId, name, size, from) = bob.next("fileAvailable")
        assertEquals(listOf("photo.jpg", bytes.size.toLong(), "alice"), listOf(name, size, from))
        assertEquals("photo.jpg|$fileId", uploaded[0])

        assertTrue(bob.client.downloadFile(fileId as String))
        assertEquals("download", bob.progressUntilDone()[1])
        val (receivedId, _, path) = bob.next("fileReceived")
        assertEquals(fileId, receivedId)
        assertEquals(File(bob.downloads, "photo.jpg"), File(path as String))
        assertArrayEquals(bytes, File(path).readBytes())
    }

    @Test
    fun `cancelling an upload or a download stops it and reports the cancel`() {
        alice.on("progress") { alice.client.cancelUpload((it[0] as String).substringAfter('|')) }
        alice.client.sendFileAsync("bob", harness.file("big.bin", bytes).path)
        assertEquals("cancelled", alice.next("fileCancel")[1])
        bob.none("fileAvailable")

        alice.on("progress") { }
        alice.client.sendFileAsync("bob", harness.file("big.bin", bytes).path)
        val fileId = bob.next("fileAvailable")[0] as String
        bob.on("progress") { bob.client.cancelDownload(fileId) }
        bob.client.downloadFile(fileId)
        assertEquals(listOf("big.bin|$fileId", "cancelled"), bob.next("fileCancel"))
        assertFalse(File(bob.downloads, "big.bin").exists())
        assertFalse(bob.client.cancelDownload(fileId))
    }

    @Test
    fun `a diagnostic log upload completes on the relay`() {
        alice.client.sendDiagnosticLogAsync(harness.file("diag.log", bytes).path)
        assertTrue((alice.progressUntilDone()[0] as String).startsWith("diag.log|"))
        val log = harness.relay.diagnosticLogs.single()
        assertEquals("alice", log.from)
        assertArrayEquals(bytes, log.file.readBytes())
        bob.none("fileAvailable")
    }
}
