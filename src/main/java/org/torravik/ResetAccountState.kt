/*
 * Clears credentials, connection settings, and the chat, contact and progress data held in the
 * view model, then logs it.
 */
package org.torravik

suspend fun TorravikAppViewModel.resetAccountState() {
    selfId = ""
    password = ""
    usingStoredSession = false
    addr = "server.example"
    transport = "auto"; skipTls = false
    connectError = null
    chatItems.clear(); chats.clear(); contacts.clear(); progress.clear()
    log("✓ Local account data removed")
}
