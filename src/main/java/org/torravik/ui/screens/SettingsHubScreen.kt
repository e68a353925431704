/*
 * Routes the Settings tab with a single nullable destination: null shows the root hub with a
 * profile card and a list of rows, and any other value shows that sub-page inside a Scaffold with
 * a back-arrow bar. Rows, the back arrow and the system back gesture all work by rewriting that
 * one state, and `parent` decides where each back hop lands. The profile editor works on a local
 * draft that is kept apart from the store's fetched profile. Saving goes through the store, and
 * the screen follows the result through the store's `savedCount`, `isSaving` and `saveError`. A
 * flag on the view model lets other screens open the Connect page directly.
 */
package org.torravik.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.TorravikAppViewModel
import org.torravik.profile.ProfileDraft
import org.torravik.ui.IosColors
import org.torravik.ui.iosBarsSource
import org.torravik.ui.iosTopBarColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.LocalIosBars
import org.torravik.ui.LocalTopBarInset
import org.torravik.ui.rememberIosBars
import org.torravik.ui.topBarModifier
import org.torravik.ui.TrackScroll
import org.torravik.ui.components.IosAlert
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.iosGroupedBackground
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.connect.AboutScreen
import org.torravik.ui.connect.PrivacyPolicyScreen
import org.torravik.ui.connect.AboutBackgroundColor
import org.torravik.ui.connect.AboutContentColor
import org.torravik.ui.icons.TorravikIcons

/**
 * Top-level router for the Settings tab. Shows the hub list at the root and
 * pushes to sub-pages on tap, each with its own back arrow.
 */
@Composable
fun SettingsHubScreen(
    vm: TorravikAppViewModel,
    onCreateAccount: () -> Unit,
    onChangePassword: () -> Unit,
    onChangeEmail: () -> Unit,
    /** Passed through to the Connect sub-page. */
    onForgotPassword: () -> Unit = {},
) {
    // Null means the root hub is showing. Any non-null value is the pushed page. The value is held
    // with `remember`, not `rememberSaveable`, so it lasts across recompositions but not across a
    // configuration change.
    var destination by remember { mutableStateOf<SettingsDestination?>(null) }
    // Keep a local DRAFT the screen edits; the store's `profile` is the
    // last fetched server truth, and we only sync the draft from it when
    // the user hasn't left unsaved changes showing — avoids clobbering
    // the user's in-progress edit.
    val profileStore = vm.profileStore
    // With no store, both fetched and draft start as a default-constructed `ProfileDraft`, so the
    // editor still has a value to show.
    val fetched = profileStore?.profile ?: ProfileDraft()
    // The draft and lastFetched start out equal, so the first upstream change is taken into the
    // draft as long as nothing has been edited yet.
    var draft by remember { mutableStateOf(fetched) }
    var lastFetched by remember { mutableStateOf(fetched) }
    // This effect is keyed on `fetched`, so it runs again only when the store's profile stops
    // being equal to the last one. For example, with fetched A, draft A and lastFetched A, a new
    // fetch B finds draft equal to lastFetched and replaces the draft with B. If the user had
    // already edited the draft to A', the draft stays A' and only lastFetched moves on to B.
    LaunchedEffect(fetched) {
        // Sync draft from the store whenever the upstream value changes,
        // UNLESS the user has unsaved edits (draft differs from the
        // previously-seen fetched value).
        if (draft == lastFetched) draft = fetched
        // This runs even when the draft is kept, so the next unsaved-edit check compares against
        // the newest fetch and not an older one.
        lastFetched = fetched
    }
    // Without a store this stays at 0, so the effect below never leaves the Profile page.
    val saveCount = profileStore?.savedCount ?: 0
    // This also runs on first composition with any existing count, but it acts only while Profile
    // is open. A later count change pops back to the hub; it does nothing on any other page.
    LaunchedEffect(saveCount) {
        // After a successful save, land back on the hub.
        if (destination == SettingsDestination.PROFILE && saveCount > 0) destination = null
    }
    // Land on Connect when some other surface deep-links here.
    LaunchedEffect(vm.openConnectRequested) {
        // The request is handled once: the flag is cleared after moving to Connect, so the effect
        // runs again with the key false and does nothing.
        if (vm.openConnectRequested) {
            destination = SettingsDestination.CONNECT
            vm.openConnectRequested = false
        }
    }

    // Logical parent for the back hop: Privacy Policy goes back to About,
    // every other sub-page back to the hub.
    fun parent(d: SettingsDestination): SettingsDestination? =
        if (d == SettingsDestination.PRIVACY_POLICY) SettingsDestination.ABOUT else null

    // This is enabled only on a sub-page, so a back press at the root is left to other handlers.
    // Each press moves one step: Privacy Policy goes to About, and About or any other page goes to
    // null, which is the hub.
    BackHandler(enabled = destination != null) { destination = destination?.let(::parent) }

    if (destination != null) {
        // About paints its top bar and background in its own colours; it
        // is still a pushed page, hence the back arrow.
        val brand = if (destination == SettingsDestination.ABOUT) AboutBackgroundColor else null
        // The same bars object goes to the top bar modifier and, through `iosBarsSource` and
        // `LocalIosBars`, to the page content. The root branch makes its own instance.
        val bars = rememberIosBars()
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            title(destination!!),
                            fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        )
                    },
                    navigationIcon = {
                        Row(
                            modifier = Modifier
                                .clickable { destination = destination?.let(::parent) }
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // On the About page, a fixed colour literal replaces `IosColors.blue`
                            // for the arrow and the back label.
                            val barIconColor = if (brand != null) Color(0xFF007AFF) else IosColors.blue
                            Icon(TorravikIcons.ArrowBackIos, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = barIconColor)
                            // The back label names where the arrow leads. For Privacy Policy,
                            // `parent` gives ABOUT, so the label reads "About". Every other page
                            // has a null parent and falls back to "Settings".
                            val parentLabel = destination?.let(::parent)?.let(::title) ?: "Settings"
                            Text(parentLabel, color = barIconColor, fontSize = 17.sp)
                        }
                    },
                    actions = {
                        if (destination == SettingsDestination.PROFILE) {
                            // Right slot doubles as a save-status indicator:
                            // spinner while saving, enabled blue label when
                            // there are unsaved edits and a connection,
                            // disabled gray otherwise.
                            val store = profileStore
                            // While a save is running, the spinner takes the place of the Save
                            // label, so no second save can be tapped.
                            if (store != null && store.isSaving) {
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .padding(horizontal = 16.dp)
                                        .size(20.dp),
                                    color = IosColors.gray,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                // Unsaved edits are measured against the current fetched profile.
                                // A draft kept through a newer fetch therefore still counts as
                                // dirty.
                                val dirty = draft != fetched
                                // An unchanged draft, or a missing connection, leaves Save drawn
                                // in gray with its click disabled.
                                val enabled = dirty && vm.connected
                                val tint = if (enabled) IosColors.blue else IosColors.gray.copy(alpha = 0.5f)
                                Text(
                                    "Save",
                                    color = tint,
                                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier
                                        .clickable(enabled = enabled) {
                                            // The current draft is handed to the store. This
                                            // screen learns the result only through the store's
                                            // `isSaving`, `savedCount` and `saveError`, not from a
                                            // return value.
                                            store?.save(draft)
                                        }
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                )
                            }
                        }
                    },
                    colors = if (brand != null) TopAppBarDefaults.topAppBarColors(
                        containerColor = brand,
                        navigationIconContentColor = AboutContentColor,
                        titleContentColor = AboutContentColor,
                    ) else iosTopBarColors(),
                    modifier = if (brand != null) Modifier else bars.topBarModifier(),
                )
            },
            containerColor = if (brand != null) AboutBackgroundColor else iosGroupedBackground,
            contentColor = if (brand != null) AboutContentColor else MaterialTheme.colorScheme.onBackground,
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().iosBarsSource(bars)) {
                // Sub-pages read the bars object and the Scaffold's top padding from these
                // composition locals instead of taking them as parameters.
                CompositionLocalProvider(
                    LocalIosBars provides bars,
                    LocalTopBarInset provides padding.calculateTopPadding(),
                ) {
                // `destination` is a delegated `var`, so Kotlin cannot smart-cast it to non-null
                // here. That is why the `null` branch must exist, and why the title uses `!!`,
                // even though this code runs only when the value is non-null.
                when (destination) {
                    null -> {}
                    // The profile page edits this screen's draft through `onDraftChange`. As a
                    // result, the Save action in the top bar and the sync effect both see every
                    // keystroke.
                    SettingsDestination.PROFILE ->
                        ProfileScreen(
                            torravikId = vm.selfId,
                            draft = draft,
                            onDraftChange = { draft = it },
                        )
                    // The account callbacks are passed through unchanged. This screen does not act
                    // on them.
                    SettingsDestination.CONNECT ->
                        ConnectTabScreen(
                            vm,
                            onCreateAccount = onCreateAccount,
                            onChangePassword = onChangePassword,
                            onChangeEmail = onChangeEmail,
                            onForgotPassword = onForgotPassword,
                        )
                    SettingsDestination.APPEARANCE -> AppearanceScreen()
                    SettingsDestination.REACTIONS -> ReactionSettingsScreen()
                    SettingsDestination.PRIVACY -> PrivacySettingsScreen(vm)
                    SettingsDestination.SOUNDS -> SoundSettingsScreen()
                    SettingsDestination.DIAGNOSTICS ->
                        DiagnosticsTabScreen()
                    SettingsDestination.LOGS ->
                        LogsTabScreen(vm)
                    // About gets a callback that pushes Privacy Policy. Because of `parent`, back
                    // from there returns to About instead of the hub.
                    SettingsDestination.ABOUT -> AboutScreen { destination = SettingsDestination.PRIVACY_POLICY }
                    SettingsDestination.PRIVACY_POLICY -> PrivacyPolicyScreen()
                }
                }
            }
        }
        // "Profile not saved" — shown while the store reports a save error;
        // dismissing clears it.
        profileStore?.saveError?.let { err ->
            IosAlert(
                title = "Profile not saved",
                message = err,
                onDismiss = { profileStore.saveError = null },
            )
        }
    } else {
        // Root: profile card and the hub list.
        val bars = rememberIosBars()
        // The root keeps its own scroll state. `TrackScroll` links it to the bars, and the same
        // state drives the scroll indicator below.
        val rootScroll = rememberScrollState()
        TrackScroll(rootScroll, bars)
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("Settings", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
                    colors = iosTopBarColors(),
                    modifier = bars.topBarModifier(),
                )
            },
            containerColor = iosGroupedBackground,
            contentColor = MaterialTheme.colorScheme.onBackground,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .iosBarsSource(bars)
                    .iosScrollIndicator(rootScroll, padding.calculateTopPadding(), LocalBottomBarInset.current)
                    .verticalScroll(rootScroll)
                    .padding(top = padding.calculateTopPadding(), bottom = LocalBottomBarInset.current),
            ) {
                // This gap sits above the first section whether or not the profile card is shown.
                Spacer(Modifier.height(20.dp))
                // An empty `selfId` hides the profile card and its trailing spacer completely, so
                // the list of rows moves up.
                if (vm.selfId.isNotEmpty()) {
                    IosGroupedSection(
                        rows = listOf<@Composable () -> Unit>(
                            {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Reset editor to the last fetched
                                            // state; refresh in background so the
                                            // header matches what's on the server.
                                            draft = fetched
                                            // A refresh is requested only while connected.
                                            // Offline, the editor opens on the last fetched
                                            // profile.
                                            if (vm.connected) profileStore?.refresh()
                                            // The draft was reset just above, so the editor opens
                                            // with no unsaved edits and Save starts out disabled.
                                            destination = SettingsDestination.PROFILE
                                        }
                                        .padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The card shows the fetched profile, not the draft, so
                                    // unsaved edits never appear on the hub.
                                    ProfileAvatar(torravikId = vm.selfId, draft = fetched, size = 60.dp)
                                    Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
                                        // Without a display name, the ID is shown as the title.
                                        // The subtitle then shows a prompt instead of repeating
                                        // the ID.
                                        Text(
                                            fetched.displayName ?: vm.selfId,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            maxLines = 1,
                                        )
                                        Text(
                                            if (fetched.displayName != null) vm.selfId
                                            else "Profile, photo and details",
                                            color = IosColors.secondaryLabel,
                                            fontSize = 15.sp,
                                            maxLines = 1,
                                        )
                                    }
                                    Icon(TorravikIcons.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = IosColors.gray.copy(alpha = 0.6f))
                                }
                            },
                        ),
                    )
                    Spacer(Modifier.height(28.dp))
                }
                // Every row in this section gets the same 64dp minimum height, which is taller
                // than the 44dp minimum set inside `SettingsRow`.
                IosGroupedSection(
                    rowMinHeight = 64.dp,
                    rows = listOf<@Composable () -> Unit>(
                        {
                            // Only the Connect row has trailing text. Its wording and colour
                            // follow `vm.connected` each time the hub is composed.
                            SettingsRow(
                                icon = TorravikIcons.Bolt,
                                title = "Connect",
                                trailing = if (vm.connected) "Connected" else "Not connected",
                                trailingColor = if (vm.connected) IosColors.green else IosColors.gray,
                                onClick = { destination = SettingsDestination.CONNECT },
                            )
                        },
                        {
                            SettingsRow(
                                icon = TorravikIcons.Contrast,
                                title = "Appearance",
                                onClick = { destination = SettingsDestination.APPEARANCE },
                            )
                        },
                        {
                            SettingsRow(
                                icon = TorravikIcons.Mood,
                                title = "Reactions",
                                onClick = { destination = SettingsDestination.REACTIONS },
                            )
                        },
                        {
                            SettingsRow(
                                icon = TorravikIcons.BackHand,
                                title = "Privacy",
                                onClick = { destination = SettingsDestination.PRIVACY },
                            )
                        },
                        {
                            SettingsRow(
                                icon = TorravikIcons.VolumeUp,
                                title = "Sounds",
                                onClick = { destination = SettingsDestination.SOUNDS },
                            )
                        },
                        {
                            SettingsRow(
                                icon = TorravikIcons.Handyman,
                                title = "Diagnostics",
                                onClick = { destination = SettingsDestination.DIAGNOSTICS },
                            )
                        },
                        {
                            SettingsRow(
                                icon = TorravikIcons.ListBulleted,
                                title = "Logs",
                                onClick = { destination = SettingsDestination.LOGS },
                            )
                        },
                        {
                            // About is the only row whose page has its own sub-page, Privacy
                            // Policy, and Privacy Policy can be reached only from About.
                            SettingsRow(
                                icon = TorravikIcons.InfoOutlined,
                                title = "About",
                                onClick = { destination = SettingsDestination.ABOUT },
                            )
                        },
                    ),
                )
            }
        }
    }
}

/** Title of a sub-page, used by the top bar and the back label. */
private fun title(dest: SettingsDestination): String = when (dest) {
    // This `when` is an expression over every destination, so adding a destination without a title
    // here fails to compile.
    SettingsDestination.PROFILE -> "Profile"
    SettingsDestination.CONNECT -> "Connect"
    SettingsDestination.APPEARANCE -> "Appearance"
    SettingsDestination.REACTIONS -> "Reactions"
    SettingsDestination.PRIVACY -> "Privacy"
    SettingsDestination.SOUNDS -> "Sounds"
    SettingsDestination.DIAGNOSTICS -> "Diagnostics"
    SettingsDestination.LOGS -> "Logs"
    SettingsDestination.ABOUT -> "About"
    SettingsDestination.PRIVACY_POLICY -> "Privacy Policy"
}

/**
 * Hub row:
 *   - Fixed-width icon slot so every title starts at the same X
 *   - `chevronRight` trailing indicator
 *   - The WHOLE row is the tap target, not just the icon + title
 *   - Optional trailing text shown just before the chevron (e.g. the
 *     Connect row's "Connected" / "Not connected" status readout).
 */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    title: String,
    trailing: String? = null,
    trailingColor: Color = Color.Gray,
    onClick: () -> Unit,
) {
    // The min height keeps short rows at 44dp, and a section can raise it. The click modifier
    // comes before the padding, so the padded edges are also part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick)
            .padding(start = 20.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 30dp box centres a 26dp icon, so every title starts 14dp after the same fixed slot,
        // whatever the icon's shape.
        Box(modifier = Modifier.width(30.dp), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = IosColors.blue)
        }
        // The weight lets the title take all the free width, which pushes any trailing text and
        // the chevron to the end of the row.
        Text(
            title,
            modifier = Modifier
                .padding(start = 14.dp)
                .weight(1f),
            fontSize = 17.sp,
        )
        // With null trailing text the row shows only the title and the chevron, with no extra gap.
        if (trailing != null) {
            Text(
                trailing,
                modifier = Modifier.padding(end = 6.dp),
                color = trailingColor,
                fontSize = 12.sp,
            )
        }
        // The chevron has no content description. It marks the row as one that opens a page, and
        // the click on the whole row carries the action.
        Icon(TorravikIcons.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = IosColors.gray.copy(alpha = 0.6f))
    }
}
