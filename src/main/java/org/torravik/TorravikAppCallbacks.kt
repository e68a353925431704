/*
 * Holds the event handlers and call composables that TorravikApp and its content call into. Each
 * handler takes the view model and the MutableState holders created in TorravikApp and writes
 * their .value, so a change made here shows up in the root composable on its next recomposition.
 * Most chat handlers read the open chat with !!, so they must run only while a chat is open. Call
 * starts and answers first pass ensureCallPermissions with the shared launcher. Contact lookups
 * run in the view model's scope on the IO dispatcher and switch back to Main to set state.
 */
package org.torravik

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewModelScope
import com.torravik.sdk.CallViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.torravik.data.model.Chat
import org.torravik.data.model.Contact
import org.torravik.identity.RecoveryViewModel
import org.torravik.push.PendingPushCall
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.call.IncomingCallScreen
import org.torravik.ui.call.IncomingCallContent
import org.torravik.util.IncomingCallNotifier

// Callbacks and composables used by TorravikApp.

internal fun callWithPermission(
    model: TorravikAppViewModel,
    contact: Contact,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    kind: String,
) {
    // The call is placed only when ensureCallPermissions returns true. Otherwise this invocation
    // does nothing more.
    if (!ensureCallPermissions(launcher, context, video = kind == "video")) return
    // callBack receives only the contact's Torravik id and the kind string. For the permission
    // check, "video" asks for video and any other kind counts as audio.
    model.callBack(contact.torravikId, kind)
}

internal fun toggleMutedContact(model: TorravikAppViewModel, contact: Contact) {
    model.toggleMutedForPeer(contact.torravikId)
}

internal fun openNewChat(
    model: TorravikAppViewModel,
    contact: Contact,
    contactState: androidx.compose.runtime.MutableState<Contact?>,
    tabIndex: androidx.compose.runtime.MutableIntState,
    current: androidx.compose.runtime.MutableState<Chat?>,
) {
    // Only the contact's Torravik id reaches createChatAndOpen. The UI state changes in the
    // callback, once the chat exists.
    model.createChatAndOpen(contact.torravikId) { chat ->
        openChatFromContact(model, contactState, tabIndex, current, chat)
    }
}

private fun openChatFromContact(
    model: TorravikAppViewModel,
    contactState: androidx.compose.runtime.MutableState<Contact?>,
    tabIndex: androidx.compose.runtime.MutableIntState,
    current: androidx.compose.runtime.MutableState<Chat?>,
    chat: Chat,
) {
    // The selected contact is cleared and the tab switched before the chat is opened and made
    // current.
    contactState.value = null
    // Index 1 is the Chats tab of TorravikApp.
    tabIndex.intValue = 1
    model.openChat(chat)
    current.value = chat
}

internal fun selectContact(
    contact: Contact,
    contactDialogState: androidx.compose.runtime.MutableState<Boolean>,
    selectedContact: androidx.compose.runtime.MutableState<Contact?>,
    pendingTorravikId: androidx.compose.runtime.MutableState<String?>,
) {
    // The flag, the contact and its id are set together, so the dialog opens with both already
    // filled.
    contactDialogState.value = true
    selectedContact.value = contact
    pendingTorravikId.value = contact.torravikId
}

internal fun sendMessage(
    model: TorravikAppViewModel,
    context: Context,
    current: androidx.compose.runtime.MutableState<Chat?>,
) {
    // Requires an open chat, since the !! throws NullPointerException when none is set.
    val chat = current.value!!
    // The typing stop goes to the open chat's peer before the message is sent. send takes only the
    // context and works from the view model's own input state.
    model.stopTyping(chat.peerTorravikId)
    model.send(context)
}

internal fun toggleMutedCurrentChat(
    model: TorravikAppViewModel,
    current: androidx.compose.runtime.MutableState<Chat?>,
) {
    model.toggleMutedForPeer(current.value!!.peerTorravikId)
}

internal fun resolveChatPeer(
    model: TorravikAppViewModel,
    current: androidx.compose.runtime.MutableState<Chat?>,
    contactDialogState: androidx.compose.runtime.MutableState<Boolean>,
    selectedContact: androidx.compose.runtime.MutableState<Contact?>,
    pendingTorravikId: androidx.compose.runtime.MutableState<String?>,
) {
    // Throws when no chat is open, like the other handlers here that use !!.
    val chat = current.value!!
    val contactId = chat.contactId
    // A chat with no linked contact opens the dialog with no selected contact. Only the peer id is
    // kept as pending.
    if (contactId == null) {
        contactDialogState.value = true
        selectedContact.value = null
        pendingTorravikId.value = chat.peerTorravikId
    } else {
        // A linked contact is looked up on the IO dispatcher in the view model's scope, so the
        // lookup outlives this composition and stays off the main thread.
        model.viewModelScope.launch(Dispatchers.IO) {
            openLinkedContact(model, contactId, selectedContact, pendingTorravikId, contactDialogState)
        }
    }
}

internal fun startCallFromChat(
    model: TorravikAppViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    current: androidx.compose.runtime.MutableState<Chat?>,
    kind: String,
) {
    if (!ensureCallPermissions(launcher, context, video = kind == "video")) return
    // When no call view model exists, the call is dropped silently, after the permission check has
    // already run.
    val callVM = model.callVM ?: return
    val chat = current.value!!
    // The chat's id is passed as a string, together with the peer and the kind.
    callVM.startCall(chat.peerTorravikId, chat.id.toString(), kind)
}

internal fun dismissChatBanner(
    model: TorravikAppViewModel,
    current: androidx.compose.runtime.MutableState<Chat?>,
) {
    model.dismissContactBanner(current.value!!.id)
}

internal fun clearHistoryForMe(
    model: TorravikAppViewModel,
    current: androidx.compose.runtime.MutableState<Chat?>,
) {
    // "for_me" here and "for_both" below are the two scope strings passed to clearHistory.
    model.clearHistory(current.value!!, "for_me")
}

internal fun clearHistoryForBoth(
    model: TorravikAppViewModel,
    current: androidx.compose.runtime.MutableState<Chat?>,
) {
    model.clearHistory(current.value!!, "for_both")
}

internal fun deleteCurrentChat(
    model: TorravikAppViewModel,
    current: androidx.compose.runtime.MutableState<Chat?>,
    scope: String,
) {
    val chat = current.value!!
    // The chat is read before the state is cleared, because currentChat would return null
    // afterwards. Clearing first stops the UI from showing a chat that is being deleted.
    current.value = null
    model.deleteChat(chat, scope)
}

internal fun callPeer(
    model: TorravikAppViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    peerTorravikId: String,
    kind: String,
) {
    // Same flow as callWithPermission, but for a bare peer id with no Contact object.
    if (!ensureCallPermissions(launcher, context, video = kind == "video")) return
    model.callBack(peerTorravikId, kind)
}

internal fun resetRecovery(
    recoveryVM: RecoveryViewModel,
    model: TorravikAppViewModel,
    recoveryState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Resets the recovery flow for the current identity, then shows its dialog.
    recoveryVM.reset(model.selfId)
    recoveryState.value = true
}

// Places the content at the left edge, across the available width.
private fun placeFullWidth(
    placeable: androidx.compose.ui.layout.Placeable,
    constraints: androidx.compose.ui.unit.Constraints,
    layoutScope: androidx.compose.ui.layout.Placeable.PlacementScope,
) {
    with(layoutScope) {
        placeable.place(x = 0, y = 0)
    }
}

@Composable
internal fun incomingCallOverlay(
    callVM: CallViewModel,
    model: TorravikAppViewModel,
    context: Context,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    video: Boolean,
) {
    // May be null; IncomingCallScreen receives it as is.
    val profileStore = model.profileStore
    // Contacts are read when the lambda runs, not when it is remembered. An unknown peer id yields
    // null.
    val avatarProvider = remember(model) {
        { peerTorravikId: String ->
            model.contacts.firstOrNull { it.torravikId == peerTorravikId }?.avatarData
        }
    }
    // A suspend lambda: the name is looked up on the IO dispatcher, and an unknown caller falls
    // back to the raw peer id.
    val contactResolver = remember<suspend (String) -> String>(model) {
        { peerTorravikId -> resolveIncomingContact(model, peerTorravikId)?.displayName ?: peerTorravikId }
    }
    // video is a key so the remembered handler is rebuilt with the current value instead of
    // keeping a stale one.
    val onAnswer = remember(callVM, context, permLauncher, video) {
        { answerIncomingCall(video, callVM, permLauncher, context) }
    }
    // Keyed on callVM only, because decline needs nothing else.
    val onDecline = remember(callVM) { { callVM.decline() } }
    IncomingCallScreen(
        callVM = callVM,
        profiles = profileStore,
        contactPhoto = avatarProvider,
        displayNameFor = contactResolver,
        onAccept = onAnswer,
        onDecline = onDecline,
    )
}

private fun answerIncomingCall(
    video: Boolean,
    callVM: CallViewModel,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
) {
    // video is the ringing call's kind, as the caller reads it from the incoming state.
    if (!ensureCallPermissions(permLauncher, context, video = video)) return
    // answer runs only after the permission check passes. Otherwise this tap answers nothing.
    callVM.answer()
}

@Composable
internal fun incomingCallContent(
    call: PendingPushCall.Call,
    context: Context,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    model: TorravikAppViewModel,
    appCtx: Context,
) {
    val onAnswer = remember(call, context, permLauncher) {
        {
            // An answer is recorded only when permissions are already granted. A decline below is
            // always recorded.
            if (ensureCallPermissions(permLauncher, context, video = call.kind == "video")) {
                // The answer is recorded by storing a copy of the pushed call with ACTION_ANSWER.
                // Unlike decline, it leaves model.pushCall set.
                PendingPushCall.set(call.copy(action = PendingPushCall.ACTION_ANSWER))
            }
        }
    }
    val onDecline = remember(call, appCtx, model) {
        {
            // Decline records the action first, then removes the notification and clears the
            // pushed call from the model.
            PendingPushCall.set(call.copy(action = PendingPushCall.ACTION_DECLINE))
            IncomingCallNotifier.dismiss(appCtx)
            model.pushCall = null
        }
    }
    // The caller id also serves as the display name, because no contact lookup is done for a
    // pushed call here.
    IncomingCallContent(
        peerId = call.callerId,
        displayName = call.callerId,
        kind = call.kind,
        callId = call.callId,
        roomId = call.roomId,
        onAccept = onAnswer,
        onDecline = onDecline,
    )
}

/** The contact behind [contactId], shown in the add-contact screen with its Torravik ID. */
private suspend fun openLinkedContact(
    model: TorravikAppViewModel,
    contactId: java.util.UUID,
    selectedContact: androidx.compose.runtime.MutableState<Contact?>,
    pendingTorravikId: androidx.compose.runtime.MutableState<String?>,
    contactDialogState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Nothing happens when there is no repository or no contact with that id, and the dialog stays
    // closed.
    val contact = model.repository?.getContactById(contactId) ?: return
    // State is written on Main because this runs on the IO dispatcher from resolveChatPeer. The
    // contact and its id are set before the flag, so the dialog opens already filled.
    withContext(Dispatchers.Main) {
        selectedContact.value = contact
        pendingTorravikId.value = contact.torravikId
        contactDialogState.value = true
    }
}

/** The saved contact of a caller, looked up off the main thread; null for a stranger. */
private suspend fun resolveIncomingContact(model: TorravikAppViewModel, peerTorravikId: String): Contact? =
    withContext(Dispatchers.IO) { model.repository?.getContactByTorravikId(peerTorravikId) }

private fun readStringState(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

internal fun createNewChat(
    model: TorravikAppViewModel,
    newChatState: androidx.compose.runtime.MutableState<Boolean>,
    newChatIdState: androidx.compose.runtime.MutableState<String>,
    tabIndex: androidx.compose.runtime.MutableIntState,
    current: androidx.compose.runtime.MutableState<Chat?>,
    trimmedTorravikId: String,
) {
    // The sheet is closed, the input cleared and the tab switched before the chat is created. The
    // chat is opened only once the callback delivers it.
    newChatState.value = false
    newChatIdState.value = ""
    tabIndex.intValue = 1
    // Same callback pattern as openNewChat, but no selected contact is cleared.
    model.createChatAndOpen(trimmedTorravikId) { chat ->
        model.openChat(chat)
        current.value = chat
    }
}

private fun readPendingText(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun invokeIfNoPending(
    action: () -> Unit,
    pendingText: androidx.compose.runtime.MutableState<String?>,
) {
    // The action is skipped entirely while pending text is present.
    if (readPendingText(pendingText) == null) action()
}

internal fun forwardSelected(
    model: TorravikAppViewModel,
    forwardOpen: androidx.compose.runtime.MutableState<Boolean>,
    selectedForward: androidx.compose.runtime.MutableState<List<ChatItem>>,
    trimmedTorravikId: String,
) {
    // The sheet closes before the forward call, so it is hidden even while forwarding runs.
    forwardOpen.value = false
    // The selection is read for forwarding before it is reset to an empty list below.
    model.forwardMessages(selectedForward.value, trimmedTorravikId)
    selectedForward.value = emptyList()
}
