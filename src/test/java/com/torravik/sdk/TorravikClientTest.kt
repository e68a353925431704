package com.torravik.sdk

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torravik.stubs.RelayHarness

/** A failed connect throws with the library's own reason, which the app's ConnectionPolicy reads. */
@RunWith(RobolectricTestRunner::class)
class TorravikClientTest {
    @get:Rule val harness = RelayHarness()

    private fun failedConnect(config: TorravikConfig): String =
        assertThrows(RuntimeException::class.java) { runBlocking { TorravikClient(config).connect() } }.message!!

    @Test
    fun aRejectedTokenOrADeadAddressFailsTheConnectWithItsReason() {
        assertTrue(failedConnect(TorravikConfig(addr = harness.relay.addr, token = "forged")).contains("server rejected the access token"))
        val deadPort = ServerSocket(0).use { it.localPort }
        assertTrue(failedConnect(TorravikConfig(addr = "127.0.0.1:$deadPort", token = "t")).startsWith("dial 127.0.0.1:$deadPort"))
    }
}
