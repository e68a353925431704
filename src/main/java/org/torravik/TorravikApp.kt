/*
 * Builds the app's root screen. It turns deep-link tokens, a pushed call and shared content into
 * state, keeps the chosen tab, the open chat and the sheet flags in remembered state holders, and
 * decides whether a call screen or the tabbed content fills the window. Most state is created as
 * MutableState objects and passed whole to TorravikAppContent and to the callbacks in
 * TorravikAppCallbacks.kt, so they can both read and write it. A one-time startup effect opens the
 * database, loads contacts and chats, and may reconnect with saved settings. Later effects react
 * to the connection flag, the repository and the lifecycle, and the dialogs and sheets are
 * composed after the scaffold.
 */
package org.torravik

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torravik.sdk.CallViewModel
import com.torravik.sdk.IdentityConnection
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay
import org.torravik.contacts.ContactsSync
import org.torravik.data.IdentitySessionStore
import org.torravik.data.SettingsRepository
import org.torravik.data.model.Chat
import org.torravik.data.model.Contact
import org.torravik.identity.EmailChangeConfirmPhase
import org.torravik.identity.EmailChangeConfirmViewModel
import org.torravik.identity.RecoveryPhase
import org.torravik.identity.RecoveryViewModel
import org.torravik.identity.RegistrationPhase
import org.torravik.identity.RegistrationViewModel
import org.torravik.profile.ProfileStore
import org.torravik.push.MessageNotifier
import org.torravik.push.PendingPushCall
import org.torravik.share.SharePayload
import org.torravik.ui.IosTabBarHeight
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.LocalTabBarBackdrop
import org.torravik.ui.TabBarBackdrop
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.ForwardMessageSheet
import org.torravik.ui.chats.NewChatSheet
import org.torravik.ui.components.IosAlert
import org.torravik.ui.components.IosTab
import org.torravik.ui.components.IosTabBar
import org.torravik.ui.contacts.AddEditContactScreen
import org.torravik.ui.contacts.ContactsPickerSheet
import org.torravik.ui.icons.TorravikIcons
import org.torravik.util.AppPermissions

/**
 * Root composable. The token and pushCall parameters are one-shot inputs: each drives its own
 * LaunchedEffect keyed on that value, so a new value reruns the effect and an equal value does
 * not. onShareDone is called once the share picker is cancelled or a target has been taken.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TorravikApp(
    vm: TorravikAppViewModel = viewModel(),
    registrationToken: String? = null,
    emailChangeToken: String? = null,
    recoveryRedeemToken: String? = null,
    pushCall: PendingPushCall.Call? = null,
    share: SharePayload? = null,
    onShareDone: () -> Unit = {},
) {
    // Incoming call delivered by a push.
    LaunchedEffect(pushCall) { pushCall?.let { vm.pushCall = it } }

    // A cleared pending push call is reported off the main thread; hand it over to the main looper.
    DisposableEffect(vm) {
        val main = Handler(Looper.getMainLooper())
        // Only one listener is held at a time. Setting it replaces any previous one, and onDispose
        // clears it so a disposed vm is no longer updated.
        PendingPushCall.onCleared = { callId -> clearMatchingPushCall(main, vm, callId) }
        onDispose { PendingPushCall.onCleared = null }
    }

    // Indices 0–3 match the tabs of TorravikAppContent.
    val tabs = listOf("Contacts", "Chats", "Calls", "Settings")
    // Start on the Settings tab.
    val tabState = remember { mutableIntStateOf(3) }
    // Each MutableState holder (tabState and the other *State values) is handed whole to helpers
    // that write .value, while the delegated variable next to it reads and writes the same state
    // here.
    var tab by tabState
    val showAddContactState = remember { mutableStateOf(false) }
    var showAddContact by showAddContactState
    val showNewChatState = remember { mutableStateOf(false) }
    var showNewChat by showNewChatState
    // Unlike the other flags, this one is read and written only in this composable, so no holder
    // object is kept for it.
    var showContactsPicker by remember { mutableStateOf(false) }
    // Torravik id prefilled in the add-contact screen.
    val peerIdState = remember { mutableStateOf<String?>(null) }
    var peerId by peerIdState
    // The contact whose detail page is open on the Contacts tab.
    val contactForEditState = remember { mutableStateOf<Contact?>(null) }
    var contactForEdit by contactForEditState
    // The contact given to AddEditContactScreen. The contacts picker sets it to null before
    // opening that screen, and a save made with it null and a peerId set looks for an existing
    // chat with that peer.
    val contactForAddState = remember { mutableStateOf<Contact?>(null) }
    var contactForAdd by contactForAddState
    // Currently open chat.
    val currentChatState = remember { mutableStateOf<Chat?>(null) }
    var currentChat by currentChatState
    // Close the open chat when it has been deleted.
    LaunchedEffect(vm.deletedChatId) {
        // Both checks are needed. With no deletion recorded and no open chat, currentChat?.id is
        // also null, and the comparison alone would match.
        if (vm.deletedChatId != null && currentChat?.id == vm.deletedChatId) {
            currentChat = null
        }
    }

    val showForwardState = remember { mutableStateOf(false) }
    var showForward by showForwardState
    // Messages chosen in the open chat for forwarding. onForwardMessages fills the list, and it is
    // emptied when the forward sheet sends or is dismissed.
    val forwardMessages = remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    // Rows the open chat is about to delete, as it reports them.
    val deleteRequest = remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    // Passed with deleteRequest to TorravikAppContent; neither is read anywhere else in this
    // composable.
    val deleteRequested = remember { mutableStateOf(false) }
    // The identity view models come from viewModel(), so they outlive recomposition and
    // configuration changes and keep a redemption in progress while their dialogs come and go.
    val registrationVM: RegistrationViewModel = viewModel()
    val showRegistrationState = remember { mutableStateOf(false) }
    var showRegistration by showRegistrationState
    val recoveryVM: RecoveryViewModel = viewModel()
    val showRecoveryState = remember { mutableStateOf(false) }
    var showRecovery by showRecoveryState
    val emailChangeConfirmVM: EmailChangeConfirmViewModel = viewModel()
    val showEmailChangeConfirmState = remember { mutableStateOf(false) }
    var showEmailChangeConfirm by showEmailChangeConfirmState
    // Read at the end of this composable to show the account dialogs. They are handed to
    // TorravikAppContent and to the dialog contents, which may set them.
    val showChangePassword = remember { mutableStateOf(false) }
    val showChangeEmail = remember { mutableStateOf(false) }

    // A new connection is built whenever the address, the TLS flag or the transport changes.
    val connection = remember(vm.addr, vm.skipTls, vm.transport) {
        // vm.transport is a key but not an argument, so a transport change alone still gives a
        // fresh IdentityConnection with the same address and TLS flag.
        IdentityConnection(vm.addr, vm.skipTls)
    }

    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current

    observeConnectionEvents(lifecycleOwner, context, vm)

    // The picker returns null when cancelled, and then nothing is sent.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { vm.sendFile(it, context) }
    }

    // The result is ignored. Denied permissions are asked for again from Settings › Diagnostics.
    val permissionsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // Notification permission prompt (Android 13+), requested once connected.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // A local function, so it captures this composition's context and launcher. It is called only
    // from the connected effect below.
    fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older releases there is
        // nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Keyed on Unit, so it runs once when TorravikApp enters the composition and again only if it
    // leaves and re-enters.
    LaunchedEffect(Unit) {
        // Ask for the missing app permissions only on the first launch.
        val prefs = context.getSharedPreferences("torravik_prompts", Context.MODE_PRIVATE)
        // The flag is written before the prompt is launched, so the prompt never comes back on a
        // later launch, even if it was dismissed or the process died mid-prompt. Settings ›
        // Diagnostics offers the retry.
        if (!prefs.getBoolean("all_permissions_asked", false)) {
            prefs.edit().putBoolean("all_permissions_asked", true).apply()
            // AppPermissions.missing gives the permissions not yet granted. When it is empty, the
            // launcher is not started at all.
            val missing = AppPermissions.missing(context)
            if (missing.isNotEmpty()) {
                permissionsLauncher.launch(missing.toTypedArray())
            }
        }

        // The database is opened before contacts and chats load. ContactsSync gets the repository
        // through a lambda, so it reads whatever repository is current when the address book
        // changes.
        vm.initDatabase(context)
        // The null checks keep the instances already held by the view model when this effect runs
        // again on a new composition.
        if (vm.profileStore == null) vm.profileStore = ProfileStore(context.applicationContext)
        if (vm.contactsSync == null) {
            vm.contactsSync = ContactsSync(
                context.applicationContext,
                { vm.repository },
                {
                    // The address book changed: reload contacts and chats.
                    vm.loadContacts()
                    vm.loadChats()
                },
            )
        }
        // Contacts and chats are loaded right after initDatabase, whether or not the sync's change
        // callback ever fires.
        vm.loadContacts()
        vm.loadChats()
        // Settings are read from storage on each run of this effect. The connect prompt and the
        // reconnect below both use this one snapshot.
        val repo = SettingsRepository(context)
        // The session lookup trims and lowercases the saved id, so " ABC " and "abc" find the same
        // stored session.
        val saved = repo.loadSettings()
        // No stored session for the saved identity: ask for the connection screen.
        if (!vm.connected &&
            IdentitySessionStore(context).load(saved.selfId.trim().lowercase()) == null
        ) {
            vm.openConnectRequested = true
        }
        // Stored connection values are applied only when both auto-connect and save-settings are
        // on. Otherwise the user connects by hand.
        if (!saved.autoConnect || !saved.saveSettings) return@LaunchedEffect
        // All saved values are applied before the delay, so they are already in place when the
        // silent reconnect starts.
        vm.restoreConnectionSettings(saved.addr, saved.transport)
        vm.selfId = saved.selfId
        vm.profileStore?.use(saved.selfId)
        vm.skipTls = saved.skipTls
        // Show the UI first, then reconnect in the background.
        delay(500)
        vm.attemptSilentReconnect(context)
    }

    LaunchedEffect(vm.openConnectRequested) {
        // Index 3 is the Settings tab.
        if (vm.openConnectRequested) tab = 3
    }

    // Shown while the flag is true. Only its own dismiss clears the flag.
    if (vm.sessionEndedAlert) {
        IosAlert(
            title = "Session ended",
            message = "You were signed out on this device: from another device, after a password change or by an administrator. Sign in again to continue.",
            onDismiss = { vm.sessionEndedAlert = false },
        )
    }

    // This runs on every switch to connected, reconnects included. It moves to the Chats tab
    // (index 1) and asks for the notification permission again if it is still missing.
    LaunchedEffect(vm.connected) {
        if (vm.connected) {
            tab = 1
            ensureNotificationPermission()
        }
    }

    // Starts at 0 and follows the repository's unseen missed-call count. When vm.repository
    // changes, the old collection is cancelled and a new one begins, and with no repository the
    // count stays 0.
    val unseenMissedCalls by produceState(0, vm.repository) {
        vm.repository?.observeUnseenMissedCallCount()?.collect { value = it }
    }
    // Starts at null rather than 0, so the badge is not reset before the first count arrives.
    // Collection restarts whenever the repository instance changes, and a null repository keeps
    // the initial value.
    val totalUnread by produceState<Int?>(null, vm.repository) {
        vm.repository?.observeTotalUnread()?.collect { value = it }
    }
    // App icon badge: unread messages plus unseen missed calls.
    LaunchedEffect(totalUnread, unseenMissedCalls) {
        // Until the first unread count arrives the badge is not touched at all, even when missed
        // calls are already counted.
        val unread = totalUnread ?: return@LaunchedEffect
        // For example, 3 unread messages and 2 unseen missed calls give a badge of 5.
        MessageNotifier.setCount(context, unread + unseenMissedCalls)
    }

    // Re-open the current chat when the app comes back to the foreground.
    DisposableEffect(currentChat?.id, lifecycleOwner) {
        // Keyed on the chat id, so the observer is replaced when another chat opens. The lambda
        // still reads currentChat when the resume event arrives.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                currentChat?.let { vm.openChat(it) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    LaunchedEffect(registrationToken) {
        val token = registrationToken ?: return@LaunchedEffect
        // A finished earlier redemption is cleared first. A registration still in progress is left
        // as is.
        if (registrationVM.result != null) registrationVM.reset()
        showRegistration = true
        // redeem gets the connection remembered above, so it uses the address and TLS flag that
        // are current when the token arrives.
        registrationVM.redeem(connection, token)
    }

    LaunchedEffect(emailChangeToken) {
        val token = emailChangeToken ?: return@LaunchedEffect
        // Unlike registration and recovery, the email-change flow is always reset, which drops any
        // earlier result.
        emailChangeConfirmVM.reset()
        showEmailChangeConfirm = true
        emailChangeConfirmVM.redeem(connection, token)
    }

    LaunchedEffect(recoveryRedeemToken) {
        val token = recoveryRedeemToken ?: return@LaunchedEffect
        // reset takes vm.selfId, so the recovery flow restarts for the current identity.
        if (recoveryVM.result != null) recoveryVM.reset(vm.selfId)
        showRecovery = true
        recoveryVM.redeem(connection, token)
    }

    // Read once per composition. showCall, the overlays and the minimized banner all use this same
    // snapshot.
    val callVM = vm.callVM
    // && binds tighter than ||, so a pending push call shows the call screen even when callVM is
    // null, idle or minimized.
    val showCall = callVM != null && callVM.state !is CallViewModel.CallState.Idle &&
        !callVM.isCallUIMinimized || vm.pushCall != null
    // Only an Active state with video counts. Incoming, Idle, other states or no call view model
    // give false.
    val hasVideoActive = (vm.callVM?.state as? CallViewModel.CallState.Active)?.hasVideo ?: false

    // Free rotation during a video call, portrait otherwise.
    LaunchedEffect(hasVideoActive) {
        // If the context is not an Activity, the orientation is left unchanged.
        val activity = context as? Activity ?: return@LaunchedEffect
        activity.requestedOrientation = if (hasVideoActive) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // The open chat counts as on screen while the Chats tab shows it.
    observeVisibleChat(vm, lifecycleOwner, currentChat.takeIf { tab == 1 && !showCall })

    // The same instances go to TorravikAppContent and IosTabBar, which ties the bar's backdrop to
    // the content beneath it.
    val hazeState = remember { HazeState() }
    val tabBarBackdrop = remember { TabBarBackdrop() }
    // The tab bar floats over the tabs; an open chat has the screen to itself.
    val showTabBar = !(tab == 1 && currentChat != null)
    // For example, if IosTabBarHeight were 50 dp and the navigation bar 24 dp, the inset would be
    // 74 dp. With the tab bar hidden it is 0 dp, so an open chat reaches the bottom edge.
    val bottomInset = if (showTabBar) {
        IosTabBarHeight + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    } else 0.dp

    // The window insets are zeroed, so the scaffold adds no system padding and each screen applies
    // its own, such as bottomInset. Test tags are also exposed as resource ids.
    Scaffold(
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val callState = callVM?.state
            val ringingPush = vm.pushCall
            // The branches are tried in order. An Incoming call state wins over a pending push,
            // and the push screen is shown only when the call view model is missing or idle.
            when {
                // The call screens cover everything else; a ringing call answers through the
                // incoming overlays.
                showCall && callState is CallViewModel.CallState.Incoming ->
                    incomingCallOverlay(callVM, vm, context, permissionsLauncher, callState.kind == "video")
                showCall && (callState == null || callState is CallViewModel.CallState.Idle) && ringingPush != null ->
                    incomingCallContent(ringingPush, context, permissionsLauncher, vm, context.applicationContext)
                // Any other visible call state, such as an active call, takes the full screen.
                showCall -> org.torravik.ui.call.CallScreen(vm)
                else -> CompositionLocalProvider(
                    LocalBottomBarInset provides bottomInset,
                    LocalTabBarBackdrop provides tabBarBackdrop,
                ) {
                    // The arguments are positional, so their order must match TorravikAppContent's
                    // parameter list.
                    TorravikAppContent(
                        hazeState, true, bottomInset, vm, context, imageLauncher, permissionsLauncher,
                        registrationVM, recoveryVM, tabState, contactForEditState, currentChatState,
                        showAddContactState, contactForAddState, peerIdState, deleteRequest, deleteRequested,
                        showNewChatState, showRegistrationState, showChangePassword, showChangeEmail,
                        showRecoveryState,
                        onForwardMessages = { items ->
                            forwardMessages.value = items
                            showForward = true
                        },
                    )
                    if (showTabBar) {
                        // The Chats badge shows the unread count (0 until it is known) and the
                        // Calls badge shows unseen missed calls.
                        IosTabBar(
                            tabs = listOf(
                                IosTab(tabs[0], TorravikIcons.Person),
                                IosTab(tabs[1], TorravikIcons.ChatBubble, totalUnread ?: 0),
                                IosTab(tabs[2], TorravikIcons.Phone, unseenMissedCalls),
                                IosTab(tabs[3], TorravikIcons.Settings),
                            ),
                            selected = tab,
                            onSelect = { tab = it },
                            hazeState = hazeState,
                            contentUnder = tabBarBackdrop.contentUnder,
                            modifier = Modifier.align(Alignment.BottomCenter),
                        )
                    }
                }
            }
            // A minimized call leaves its banner over the app; a tap on it expands the call again.
            if (callVM != null && callState !is CallViewModel.CallState.Idle && callVM.isCallUIMinimized) {
                // Composed after the when block, so inside the Box it lies on top of whichever
                // branch was drawn.
                org.torravik.ui.call.CallScreen(vm)
            }
        }
    }

    if (showAddContact) {
        // The first callback saves and the second cancels. Both close the screen and drop peerId.
        AddEditContactScreen(
            vm,
            contactForAdd,
            peerId,
            { contact ->
                vm.saveContact(contact)
                showAddContact = false
                // An edited contact is kept in step with the copy just saved.
                if (contactForEdit?.id == contact.id) contactForEdit = contact
                // Chats are reloaded after the save so they reflect the contact just stored.
                vm.loadChats()
                // A contact added for a peer that already has a chat: open that chat.
                if (peerId != null && contactForAdd == null) {
                    // The lookup uses vm.chats as it stands at this moment. If no chat matches the
                    // peer, the screen just closes.
                    vm.chats.firstOrNull { it.peerTorravikId == peerId }?.let { chat ->
                        tab = 1
                        currentChat = chat
                        vm.openChat(chat)
                    }
                }
                // The prefilled id is used once and cleared after every save or cancel.
                peerId = null
            },
            {
                showAddContact = false
                peerId = null
            },
        )
    }

    // Kept outside the sheet so a contact picked in the contacts picker is still there when "New
    // chat" reopens.
    val newChatPeerState = remember { mutableStateOf("") }
    var newChatPeer by newChatPeerState
    if (showNewChat) {
        // The callbacks in order: text change, open the contacts picker, create the chat, cancel.
        // Only cancel clears the typed peer here, because createNewChat clears it itself.
        NewChatSheet(
            vm,
            newChatPeer,
            { newChatPeer = it },
            {
                showNewChat = false
                // Closing the sheet for the picker keeps newChatPeer, so the sheet reopens with
                // the same text or with the picked contact.
                showContactsPicker = true
            },
            { target -> createNewChat(vm, showNewChatState, newChatPeerState, tabState, currentChatState, target) },
            {
                showNewChat = false
                newChatPeer = ""
            },
        )
    }

    // Content shared from another app: pick the target chat first.
    var shareTarget by remember { mutableStateOf<String?>(null) }
    // The chat picker stays up until a target is chosen. Cancelling also ends the share through
    // onShareDone.
    if (share != null && shareTarget == null) {
        // Reuses the forward sheet with an empty current peer. Choosing a chat stores its id in
        // shareTarget, which hides this sheet.
        ForwardMessageSheet(
            vm,
            "",
            { shareTarget = it },
            {
                shareTarget = null
                onShareDone()
            },
            "Send to",
            false,
            "Chats",
        )
    }
    // Once connected, open the target chat and send the shared files and text there.
    LaunchedEffect(shareTarget, vm.connected) {
        // Keyed on both values, so a target chosen while offline waits and runs as soon as
        // vm.connected turns true.
        val target = shareTarget ?: return@LaunchedEffect
        val payload = share ?: return@LaunchedEffect
        if (!vm.connected) return@LaunchedEffect
        // shareTarget is cleared first, so any rerun of this effect stops at the first check and
        // cannot send the payload twice.
        shareTarget = null
        onShareDone()
        tab = 1
        vm.createChatAndOpen(target) { chat ->
            currentChat = chat
            // Files and text are sent from the openChat callback, after the chat is open. Files go
            // first, then the text.
            vm.openChat(chat) {
                for (uri in payload.uris) {
                    vm.sendFile(uri, context)
                }
                val text = payload.text
                if (text != null) {
                    // Send the shared text without losing the draft in the input field.
                    val draft = vm.inputText
                    // For example, with the draft "hi" and the shared text "link", send goes out
                    // with "link" and the field returns to "hi".
                    vm.inputText = text
                    vm.send(context)
                    vm.inputText = draft
                }
            }
        }
    }

    if (showForward) {
        // A chosen target goes to forwardSelected, which forwards the selection and then empties
        // it. Dismissing drops the selection without sending.
        ForwardMessageSheet(
            vm,
            currentChat?.peerTorravikId ?: "",
            { target -> forwardSelected(vm, showForwardState, forwardMessages, target) },
            {
                showForward = false
                forwardMessages.value = emptyList()
            },
        )
    }
    // The callbacks in order: pick a contact, add a new contact, cancel. Both pick and cancel
    // reopen the New chat sheet, but only pick fills its peer field.
    if (showContactsPicker) {
        // The picked address goes to the "New chat" sheet, which reopens.
        ContactsPickerSheet(
            vm,
            { contact ->
                newChatPeer = contact.torravikId
                showContactsPicker = false
                showNewChat = true
            },
            {
                // Adding opens an empty add-contact screen while the picker stays open.
                showAddContact = true
                contactForAdd = null
                peerId = null
            },
            {
                showContactsPicker = false
                showNewChat = true
            },
        )
    }

    // Outside taps and back are ignored while a token is being redeemed or once a result exists.
    // The outcome stays up until the dialog content, which receives showRegistrationState, closes
    // the dialog.
    if (showRegistration) {
        Dialog(
            onDismissRequest = {
                if (registrationVM.phase != RegistrationPhase.REDEEMING &&
                    registrationVM.result == null
                ) showRegistration = false
            },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            registrationContent(registrationVM, connection, vm, context, showRegistrationState)
        }
    }

    if (showRecovery) {
        // Same dismissal rule as registration: locked during redemption and once a result is set.
        Dialog(
            onDismissRequest = {
                if (recoveryVM.phase != RecoveryPhase.REDEEMING &&
                    recoveryVM.result == null
                ) showRecovery = false
            },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            recoveryContent(recoveryVM, connection, vm, context, showRecoveryState)
        }
    }

    if (showEmailChangeConfirm) {
        // Only a redemption in progress blocks dismissal, so a finished one may be closed right
        // away.
        Dialog(
            onDismissRequest = {
                if (emailChangeConfirmVM.phase != EmailChangeConfirmPhase.REDEEMING) showEmailChangeConfirm = false
            },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            emailChangeConfirmContent(emailChangeConfirmVM, context, showEmailChangeConfirmState)
        }
    }

    if (showChangePassword.value) {
        // Always dismissable. changePasswordContent and changeEmailContent get the flag, so they
        // can also close themselves.
        Dialog(
            onDismissRequest = { showChangePassword.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) { changePasswordContent(vm, showChangePassword) }
    }

    if (showChangeEmail.value) {
        Dialog(
            onDismissRequest = { showChangeEmail.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) { changeEmailContent(vm, showChangeEmail) }
    }
}
