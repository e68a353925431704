/*
 * Renders the app's main area: a full-size column that is the blur source for haze and shows one
 * of four tab screens, chosen by screenIndexState. The function holds no state of its own. Every
 * selection, dialog flag and pending value is a MutableState passed in, and the callbacks either
 * write those states directly or hand them, with the view model, to helper functions. The contacts
 * and chats tabs each swap between a list and a detail screen, depending on whether their
 * selection state is null. Calls pass callLauncher and the context to the call helpers, and the
 * settings tab only raises visibility flags for flows this function does not draw.
 */
package org.torravik

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torravik.sdk.CallViewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import org.torravik.data.MessageActionScope
import org.torravik.data.model.Chat
import org.torravik.data.model.Contact
import org.torravik.identity.RecoveryViewModel
import org.torravik.identity.RegistrationViewModel
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.ChatScreen
import org.torravik.ui.contacts.ContactDetailScreen
import org.torravik.ui.screens.ChatsTabScreen
import org.torravik.ui.screens.ContactsTabScreen

    /**
     * Main content column of the app. It is marked as a `hazeSource` and
     * shows the screen for the current tab index.
     */
    @Composable
    internal fun TorravikAppContent(
        hazeState: HazeState,
        /** When true, no bottom padding is applied. */
        noBottomPadding: Boolean,
        bottomInset: Dp,
        model: TorravikAppViewModel,
        context: Context,
        attachLauncher: ManagedActivityResultLauncher<String, Uri?>,
        callLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        registrationModel: RegistrationViewModel,
        recoveryModel: RecoveryViewModel,
        screenIndexState: MutableIntState,
        selectedContactState: MutableState<Contact?>,
        selectedChatState: MutableState<Chat?>,
        addContactState: MutableState<Boolean>,
        pendingContactState: MutableState<Contact?>,
        pendingTorravikIdState: MutableState<String?>,
        selectedMessagesState: MutableState<List<ChatItem>>,
        deleteDialogState: MutableState<Boolean>,
        newChatState: MutableState<Boolean>,
        registrationVisibleState: MutableState<Boolean>,
        changePasswordVisibleState: MutableState<Boolean>,
        changeEmailVisibleState: MutableState<Boolean>,
        recoveryVisibleState: MutableState<Boolean>,
        onForwardMessages: (List<ChatItem>) -> Unit,
    ) {
        // hazeSource comes before padding in the chain, so the blur source covers the full size,
        // including the bottom inset. Only the content is inset. With noBottomPadding, the inset
        // is 0.dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                // Mark this subtree as the "haze source" so it can be
                // sampled for blur.
                .hazeSource(state = hazeState)
                .padding(bottom = if (noBottomPadding) 0.dp else bottomInset),
        ) {
                    // The tab is chosen by screenIndexState: 0 contacts, 1 chats, 2 call history,
                    // 3 settings. Any other value renders nothing inside the column.
                    when (screenIndexState.intValue) {
                        // Reading selectedContactState.value during composition subscribes this
                        // branch to it. Setting a contact from the list, or clearing it in
                        // onDismiss, therefore recomposes and swaps between ContactDetailScreen
                        // and ContactsTabScreen. The AddContact states this branch writes
                        // (addContactState and the two pending values) are never read here, so
                        // changing them does not by itself change which screen this tab shows.
                        0 -> {
                            // While a contact is selected, its detail screen replaces the contact
                            // list. onBack clears the selection to return to the list.
                            val sel = selectedContactState.value
                            // sel is a local copy of the selection. It lets Kotlin smart-cast the
                            // value to non-null and fixes the contact that every callback below
                            // works on. When the selection changes, a new composition builds new
                            // callbacks with the new contact. These lambdas never read
                            // selectedContactState again, unlike the chat tab's callbacks, which
                            // re-read their state when they run.
                            if (sel != null) {
                                // Reflect the peer's mute state from the corresponding
                                // Chat.
                                val existingChat = model.chats
                                    .firstOrNull { it.peerTorravikId == sel.torravikId }
                                // A contact with no chat yet counts as not muted.
                                val peerMuted = existingChat?.isMuted ?: false
                                // Calls are offered only while connected and the call model is
                                // idle. When callVM is null, the `is` check is false, so calling
                                // is unavailable.
                                val callAvailable = model.connected &&
                                    model.callVM?.state is CallViewModel.CallState.Idle
                                // isMuted and canCall are recomputed on every composition from
                                // model.chats, model.connected and the call model's state, so each
                                // recomposition hands the detail screen current values. onMessage
                                // passes the contact with the contact, chat and tab states to
                                // openNewChat. onEdit passes it with the three AddContact states
                                // to selectContact, while the list's onEditContact sets those same
                                // three states inline. The call kind picked on the screen goes
                                // unchanged to callWithPermission.
                                ContactDetailScreen(
                                    contact = sel,
                                    profiles = model.profileStore,
                                    isMuted = peerMuted,
                                    canCall = callAvailable,
                                    onMessage = {
                                        openNewChat(
                                            model,
                                            sel,
                                            selectedContactState,
                                            screenIndexState,
                                            selectedChatState,
                                        )
                                    },
                                    onCall = { kind ->
                                        callWithPermission(model, sel, callLauncher, context, kind)
                                    },
                                    onToggleMute = { toggleMutedContact(model, sel) },
                                    onEdit = {
                                        selectContact(
                                            sel,
                                            addContactState,
                                            pendingContactState,
                                            pendingTorravikIdState,
                                        )
                                    },
                                    onDismiss = { selectedContactState.value = null },
                                )
                            } else {
                                // All three ways into the AddContact dialog set the pending
                                // contact and the pending Torravik-ID together. That way no value is
                                // left over from an earlier opening. Add starts empty, invite
                                // pre-fills both, and a QR scan pre-fills only the ID.
                                ContactsTabScreen(
                                    vm = model,
                                    onAddContact = {
                                        addContactState.value = true
                                        pendingContactState.value = null
                                        pendingTorravikIdState.value = null
                                    },
                                    onContactClick = { contact -> selectedContactState.value = contact },
                                    onEditContact = { contact ->
                                        // Pre-fill the AddContact dialog with the contact
                                        addContactState.value = true
                                        pendingContactState.value = contact
                                        pendingTorravikIdState.value = contact.torravikId
                                    },
                                    onAddServerMatch = { scannedId ->
                                        addContactState.value = true
                                        pendingContactState.value = null
                                        pendingTorravikIdState.value = scannedId
                                    },
                                )
                            }
                        }

                        // Like the contacts tab, this tab shows either the open chat or the chat
                        // list, depending on selectedChatState. onBack clears it to return to the
                        // list.
                        1 -> {
                            // As in the contacts tab, reading the state here makes this branch
                            // recompose whenever a chat is selected or cleared. The captured chat
                            // is still used for values computed during composition, such as the
                            // peer's avatar, header line and typing flag, which all look up
                            // chat.peerTorravikId.
                            val chat = selectedChatState.value
                            // The selection keeps the Chat as it was when tapped, while later
                            // reloads replace model.chats. Looking up the same id gives the
                            // current copy with fresh fields such as title and mute state. If
                            // model.chats no longer holds that id, the lookup returns null and the
                            // selected copy is shown instead, so the tab keeps showing ChatScreen
                            // rather than falling back to the list.
                            if (chat != null) {
                                // Re-resolve from the live chats list via id.
                                val live = model.chats.firstOrNull { it.id == chat.id } ?: chat
                                // Several callbacks read selectedChatState when they run rather
                                // than using the captured chat. They see the selection as it
                                // stands at that moment, not at composition.
                                ChatScreen(
                                    chat = live,
                                    chatItems = model.chatItems,
                                    progress = model.progress,
                                    inputText = model.inputText,
                                    onInputChange = { text ->
                                        model.inputText = text
                                        model.userTyped(text, selectedChatState.value!!.peerTorravikId)
                                    },
                                    onSend = { sendMessage(model, context, selectedChatState) },
                                    onBack = { selectedChatState.value = null },
                                    onAttach = { attachLauncher.launch("*/*") },
                                    onDownload = { fileId -> model.downloadFile(fileId) },
                                    onCancelUpload = { fileId -> model.cancelUpload(fileId) },
                                    onOpenFile = { path -> model.openFile(path, context) },
                                    selfTorravikId = model.selfId,
                                    peerAvatarBytes = model.contacts.firstOrNull { it.torravikId == chat.peerTorravikId }?.avatarData,
                                    profileStore = model.profileStore,
                                    showContactBanner = model.showContactBanner,
                                    pendingContactTorravikId = model.pendingContactTorravikId,
                                    pendingContactDisplayName = model.pendingContactDisplayName,
                                    onAddDiscoveredContact = null,
                                    onOpenAddContact = { torravikId, _ ->
                                        // Open the AddContact dialog pre-filled with the
                                        // peer's Torravik-ID.
                                        addContactState.value = true
                                        pendingContactState.value = null
                                        pendingTorravikIdState.value = torravikId
                                    },
                                    onStartCall = { kind ->
                                        startCallFromChat(model, callLauncher, context, selectedChatState, kind)
                                    },
                                    onDismissContactBanner = { dismissChatBanner(model, selectedChatState) },
                                    isConnected = model.connected,
                                    onClearChat = { scope ->
                                        if (scope == MessageActionScope.FOR_BOTH) clearHistoryForBoth(model, selectedChatState)
                                        else clearHistoryForMe(model, selectedChatState)
                                    },
                                    onMuteChat = { toggleMutedCurrentChat(model, selectedChatState) },
                                    onSearchQuery = {},
                                    onDeleteChat = { scope -> deleteCurrentChat(model, selectedChatState, scope) },
                                    onOpenPeerProfile = {
                                        resolveChatPeer(
                                            model,
                                            selectedChatState,
                                            addContactState,
                                            pendingContactState,
                                            pendingTorravikIdState,
                                        )
                                    },
                                    onBulkDelete = { items, scope ->
                                        model.deleteMessages(items, scope)
                                    },
                                    onDeleteMessageRequest = { items ->
                                        selectedMessagesState.value = items
                                        deleteDialogState.value = true
                                    },
                                    onEditMessage = { id, newText ->
                                        model.editMessage(id, newText)
                                    },
                                    onReactionToggle = { wireId, emoji ->
                                        val peerId = selectedChatState.value?.peerTorravikId
                                        if (peerId != null) model.toggleReaction(emoji, wireId, peerId)
                                    },
                                    lastActiveLabel = model.peerHeaderLine(chat.peerTorravikId),
                                    isPeerTyping = model.typingPeers.containsKey(chat.peerTorravikId),
                                    modifier = Modifier.fillMaxSize(),
                                    onForwardMessages = onForwardMessages,
                                )
                            } else {
                                // A new chat starts with no pending Torravik-ID, so the dialog does
                                // not reuse an ID left by an earlier AddContact or scan. Tapping a
                                // chat runs openChat and then sets the selection. The selection
                                // switches this tab to ChatScreen.
                                ChatsTabScreen(
                                    vm = model,
                                    onNewChat = {
                                        newChatState.value = true
                                        pendingTorravikIdState.value = null
                                    },
                                    onChatClick = { c ->
                                        model.openChat(c)
                                        selectedChatState.value = c
                                    },
                                )
                            }
                        }

                        // Redial starts a new call with the peer ID and kind from the history
                        // entry, through the same launcher used for other calls.
                        2 -> {
                            // A history entry whose kind is null is redialed as "audio", so
                            // callPeer always gets a non-null kind. For example, onCallBack(id,
                            // null) becomes callPeer(model, callLauncher, context, id, "audio"),
                            // while onCallBack(id, "video") passes "video" unchanged. The callback
                            // leaves the tab index and all selections as they are.
                            org.torravik.ui.screens.CallHistoryScreen(
                                vm = model,
                                onCallBack = { torravik, kind ->
                                    callPeer(model, callLauncher, context, torravik, kind ?: "audio")
                                },
                            )
                        }

                        // None of these callbacks touch screenIndexState or the chat and contact
                        // selections. They only set the four visibility flags passed in by the
                        // caller, which this function never reads, so the registration, password,
                        // email and recovery flows are drawn wherever those flags are read.
                        // onForgotPassword passes the recovery model, the app model and the
                        // recovery flag to resetRecovery instead of setting the flag inline.
                        3 -> {
                            // The registration flow is reset before its screen is flagged open, so
                            // the screen starts from reset registration state. Password and email
                            // changes only raise their flags, while recovery is reset first by
                            // resetRecovery.
                            org.torravik.ui.screens.SettingsHubScreen(
                                vm = model,
                                onCreateAccount = {
                                    // Reset the registration flow and open the
                                    // registration screen.
                                    registrationModel.reset()
                                    registrationVisibleState.value = true
                                },
                                onChangePassword = {
                                    changePasswordVisibleState.value = true
                                },
                                onChangeEmail = { changeEmailVisibleState.value = true },
                                onForgotPassword = {
                                    resetRecovery(recoveryModel, model, recoveryVisibleState)
                                },
                            )
                        }
                    }
                }
            }
