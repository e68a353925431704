package org.torravik.ui.contacts

import androidx.compose.runtime.DisposableEffectResult
import org.torravik.TorravikAppViewModel

/**
 * Clears the user-search results when the contact editor leaves composition.
 */
internal class UserSearchClearer(private val vm: TorravikAppViewModel) :
    DisposableEffectResult {
    /**
     * The shared results list is emptied so it doesn't outlive the editor.
     */
    override fun dispose() { vm.userSearchResults.clear() }
}
