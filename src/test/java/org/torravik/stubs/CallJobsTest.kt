package org.torravik.stubs

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls through TorravikClient, in the order CallViewModel drives them. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @get:Rule val harness = RelayHarness()
    private lateinit var alice: Probe
    private lateinit var bob: Probe

    @Before
    fun connectBoth() {
        alice = harness.connect("alice")
        bob = harness.connect("bob")
    }

    /** Alice calls Bob; returns the call id both were told. */
    private fun ring(kind: String = "audio"): String {
        assertTrue(alice.client.startCall("bob", "room-1", kind))
        val (callId, callee, room) = alice.next("inviteAck")
        assertEquals(listOf("bob", "room-1"), listOf(callee, room))
        assertEquals(listOf(callId, "alice", "room-1", kind), bob.next("invite"))
        return callId as String
    }

    @Test
    fun `invite, answer, frames both ways under the peer's stream id, hang up`() {
        val callId = ring("video")
        // Both devices number their first stream 1.
        assertTrue(bob.client.answerCall(callId, "room-1", "video", 1))
        assertEquals(listOf(callId, "room-1"), alice.next("answered"))
        assertTrue(alice.client.joinCallMedia(callId, "room-1", 1))

        val frames = List(3) { byteArrayOf(it.toByte(), 42) }
        frames.forEachIndexed { i, f -> assertTrue(alice.client.sendAudioFrame(1, 20L * i, ByteBuffer.wrap(f))) }
        val received = List(3) { bob.next("audio") }
        assertNotEquals(1, received[0][0])
        assertEquals(List(3) { received[0][1] as Int + it }, received.map { it[1] })
        received.forEachIndexed { i, r -> assertArrayEquals(frames[i], r[2] as ByteArray) }
        assertEquals(40L, received[2][3])

        assertEquals(0, bob.client.sendVideoFrame(1, 5L, true, ByteBuffer.wrap(byteArrayOf(7))))
        val video = alice.next("video")
        assertNotEquals(1, video[0])
        assertEquals(true, video[3])

        assertTrue(bob.client.hangUp(1))
        assertEquals(listOf(callId, "hangup"), alice.next("ended"))
        assertFalse(alice.client.sendAudioFrame(1, 60L, ByteBuffer.wrap(frames[0])))
        bob.client.queryCallStatus(callId)
        assertEquals(listOf(callId, "ended"), bob.next("callStatus"))
    }

    @Test
    fun `a ringing call reports ringing until the caller cancels it`() {
        val callId = ring()
        assertTrue(bob.client.queryCallStatus(callId))
        assertEquals(listOf(callId, "ringing"), bob.next("callStatus"))
        assertTrue(alice.client.cancelCall(callId, "room-1", "cancelled_by_caller"))
        assertEquals(listOf(callId, "cancelled_by_caller"), bob.next("cancelled"))
        // Answering a call no longer ringing is refused as an answer-frame error.
        bob.client.answerCall(callId, "room-1", "audio", 1)
        assertEquals(0x43, bob.next("operationError")[0])
    }

    @Test
    fun `room members get room text until they leave`() {
        assertTrue(alice.client.joinRoom("room-9"))
        assertTrue(bob.client.joinRoom("room-9"))
        assertTrue(alice.client.sendToRoom("room-9", "hi all"))
        assertEquals(listOf("alice", "room-9"), bob.next("message").take(2))
        assertTrue(bob.client.leaveRoom("room-9"))
        alice.client.sendToRoom("room-9", "anyone?")
        bob.none("message")
    }
}
