/*
 * Wipes the named user's stored profile, and does nothing when no profile store is set.
 */
package org.torravik

suspend fun TorravikAppViewModel.wipeStoredProfile(username: String) {
    profileStore?.wipe(username)
}
