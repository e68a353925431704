/*
 * Builds a Compose settings screen that reads its starting values from SettingsRepository and
 * writes each change back as soon as it is made. SoundSettingsScreen holds the screen state: the
 * master switches, the volume, which event's bottom sheet is open, which event is waiting for a
 * system ringtone picker result, and a counter that is bumped after sound changes. A tap on an
 * event row opens EventSoundSettingsSheet. Preset taps there write to the repository directly,
 * while "Pick from device" launches the system picker, and the launcher callback stores the picked
 * URI for the event recorded in pickingFor. Closing the sheet bumps the counter and re-reads the
 * master vibration state, so the row labels and the Vibration switch reflect changes made inside
 * the sheet.
 */
package org.torravik.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.data.SettingsRepository
import org.torravik.data.VibrationMasterState
import org.torravik.ui.IosColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.LocalTopBarInset
import org.torravik.ui.TrackScroll
import org.torravik.ui.iosScrollPadding
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.components.IosSlider
import org.torravik.ui.components.IosSwitch
import org.torravik.ui.icons.TorravikIcons
import org.torravik.util.NotificationSoundEvent
import org.torravik.util.NotificationSoundPlayer
import org.torravik.util.SoundPresets

/**
 * Sound settings: master sound switch, master vibration switch, app-managed
 * notification volume, and one row per event that opens a bottom sheet with
 * that event's sound and vibration.
 */
@Composable
fun SoundSettingsScreen(context: Context = LocalContext.current) {
    // remember has no key, so the first repository instance is kept across recompositions even if
    // a different context is passed later.
    val repo = remember { SettingsRepository(context) }

    // The starting values are read from the repository once. After that, only the assignments in
    // this function change them; vibrationState is also re-read when the sheet closes.
    var soundOn by remember { mutableStateOf(repo.isSoundEnabled()) }
    var vibrationState by remember { mutableStateOf(repo.vibrationMasterState()) }
    var volume by remember { mutableFloatStateOf(repo.notificationVolume()) }
    // The value of this counter carries no meaning, only the fact that it changed. Rows read it so
    // their labels recompose, and the sheet uses it as a remember key so its checkmark reloads.
    var soundRefresh by remember { mutableIntStateOf(0) }
    // A non-null value shows the bottom sheet for that event; null hides it.
    var configuring by remember { mutableStateOf<NotificationSoundEvent?>(null) }
    // The picker result carries no event, so the event the picker was opened for is kept here
    // until the result arrives.
    var pickingFor by remember { mutableStateOf<NotificationSoundEvent?>(null) }

    val pickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val event = pickingFor ?: return@rememberLauncherForActivityResult
        // When no pick is pending, the result is dropped by the line above. The pending event is
        // cleared before the result is handled, so a later result cannot be attached to this
        // event.
        pickingFor = null
        // A cancelled picker returns another result code and leaves the stored choice unchanged.
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            if (uri != null) {
                // The URI is stored as its string form, the same slot that preset ids use.
                // choiceLabel tells the two apart when it reads them back.
                repo.setSoundChoice(event, uri.toString())
                // Bumping the counter makes the sheet reload its choice. A device URI matches no
                // preset id, so no preset row keeps its checkmark.
                soundRefresh++
                NotificationSoundPlayer.preview(context, uri.toString())
            }
        }
    }

    val scrollState = rememberScrollState()
    TrackScroll(scrollState)
    val topInset = LocalTopBarInset.current
    // Both insets are handed to iosScrollIndicator so the indicator runs between the top and
    // bottom bars.
    val extraBottom = LocalBottomBarInset.current
    Column(
        Modifier
            .fillMaxSize()
            .iosScrollIndicator(scrollState, top = topInset, bottom = extraBottom)
            .verticalScroll(scrollState)
            .padding(iosScrollPadding())
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The master section has three rows, in this order: sound switch, vibration switch, volume
        // slider.
        IosGroupedSection(
            footer = "This switch turns vibration off for the whole app. Notification sounds always play through the main speaker, never the earpiece.",
            rows = listOf<@Composable () -> Unit>(
                {
                    SoundRow(title = "Notification sound") {
                        IosSwitch(
                            checked = soundOn,
                            onCheckedChange = { on ->
                                soundOn = on
                                repo.setSoundEnabled(on)
                            },
                        )
                    }
                },
                {
                    SoundRow(
                        title = "Vibration",
                        note = if (vibrationState == VibrationMasterState.PARTIAL) "Partial" else null,
                    ) {
                        IosSwitch(
                            checked = vibrationState == VibrationMasterState.ON,
                            onCheckedChange = {
                                val newState = vibrationState != VibrationMasterState.ON
                                repo.setVibrationEnabledForAllEvents(newState)
                                vibrationState = if (newState) VibrationMasterState.ON else VibrationMasterState.OFF
                            },
                        )
                    }
                },
                {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text("Volume", fontSize = 17.sp)
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(TorravikIcons.VolumeMute, null, Modifier.size(18.dp), tint = IosColors.gray)
                            // While dragging, only local state changes. The repository is written
                            // and a preview played once, on release, so a single gesture makes one
                            // write and one sound.
                            IosSlider(
                                value = volume,
                                onValueChange = { v -> volume = v },
                                onValueChangeFinished = {
                                    repo.setNotificationVolume(volume)
                                    NotificationSoundPlayer.preview(context, SoundPresets.TORRAVIK_NOTIFICATION.id)
                                },
                                modifier = Modifier.weight(1f),
                            )
                            Icon(TorravikIcons.VolumeUp, null, Modifier.size(22.dp), tint = IosColors.gray)
                        }
                    }
                },
            ),
        )

        // There is one row per NotificationSoundEvent entry, in declaration order.
        IosGroupedSection(
            header = "Sound per event",
            footer = "Tap an event to choose its sound and vibration.",
            rows = NotificationSoundEvent.entries.map { event ->
                @Composable {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { configuring = event }
                            .padding(start = 20.dp, end = 12.dp)
                            .heightIn(min = 44.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(event.displayName, Modifier.weight(1f), fontSize = 17.sp)
                        // Reading the counter refreshes the label after a sound change.
                        @Suppress("UNUSED_EXPRESSION") soundRefresh
                        // choiceLabel runs on every recomposition of the row, so each refresh
                        // queries the repository and, for device sounds, RingtoneManager.
                        Text(
                            choiceLabel(repo, context, event),
                            color = IosColors.gray,
                            fontSize = 17.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = 160.dp),
                        )
                        Icon(
                            TorravikIcons.KeyboardArrowRight,
                            null,
                            Modifier.padding(start = 4.dp).size(20.dp),
                            tint = IosColors.gray.copy(alpha = 0.6f),
                        )
                    }
                }
            },
        )
    }

    // The sheet exists only while configuring is non-null. Its onDismiss clears configuring, bumps
    // the counter and re-reads the master vibration state, because switches inside the sheet may
    // have changed it.
    configuring?.let { event ->
        EventSoundSettingsSheet(
            event = event,
            refresh = soundRefresh,
            repo = repo,
            context = context,
            onDismiss = {
                configuring = null
                soundRefresh++
                vibrationState = repo.vibrationMasterState()
            },
            onPickFromDevice = {
                pickingFor = event
                val requestedType = if (event == NotificationSoundEvent.INCOMING_CALL) {
                    // Incoming calls are offered the device's ringtones; every other event is
                    // offered notification sounds.
                    RingtoneManager.TYPE_RINGTONE
                } else {
                    RingtoneManager.TYPE_NOTIFICATION
                }
                pickerLauncher.launch(
                    Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                        putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, requestedType)
                        // The picker shows the event's name as its title.
                        putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, event.displayName)
                        // With both flags false, the picker lists neither the "None" entry nor the
                        // default-sound entry.
                        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
                    },
                )
            },
        )
    }
}

/**
 * A value that matches a preset id returns that preset's name. Anything else is parsed as a URI
 * and its ringtone title is looked up; a null ringtone or null title gives "Device sound", and so
 * does any exception thrown during parsing or lookup.
 */
private fun choiceLabel(
    repo: SettingsRepository,
    context: android.content.Context,
    event: NotificationSoundEvent,
): String {
    val choice = repo.soundChoice(event)
    SoundPresets.byId(choice)?.let { return it.displayName }
    return try {
        val uri = android.net.Uri.parse(choice)
        RingtoneManager.getRingtone(context, uri)?.getTitle(context) ?: "Device sound"
    } catch (e: Exception) {
        "Device sound"
    }
}

/**
 * The row shows a title, an optional small gray note after two spaces, and a control pushed to the
 * right edge by the weighted spacer.
 */
@Composable
private fun SoundRow(
    title: String,
    note: String? = null,
    control: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(start = 20.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, fontSize = 17.sp)
        if (note != null) {
            Text("  $note", color = IosColors.gray, fontSize = 12.sp)
        }
        Spacer(Modifier.weight(1f))
        control()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EventSoundSettingsSheet(
    event: NotificationSoundEvent,
    refresh: Int,
    repo: SettingsRepository,
    context: android.content.Context,
    onDismiss: () -> Unit,
    onPickFromDevice: () -> Unit,
) {
    // Keyed by event, so opening the sheet for a different event reloads its values from the
    // repository instead of keeping the last event's; the choice also reloads on each refresh, as
    // after a sound picked from the device.
    var choice by remember(event, refresh) { mutableStateOf(repo.soundChoice(event)) }
    // vibrate is keyed only by event, not by refresh, because nothing outside this sheet changes a
    // single event's vibration while it is open.
    var vibrate by remember(event) { mutableStateOf(repo.isVibrationEnabled(event)) }

    // Swiping the sheet away or tapping outside it calls onDismiss, which clears configuring and
    // removes the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(event.displayName, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Vibrate", Modifier.weight(1f))
                // Each toggle is saved right away for this event only. The master switch on the
                // screen catches up when the sheet is dismissed.
                Switch(
                    checked = vibrate,
                    onCheckedChange = {
                        vibrate = it
                        repo.setVibrationEnabled(event, it)
                    },
                )
            }
            Text(
                "The master Vibration switch above reflects this and the other events combined.",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
            HorizontalDivider()
            Text(
                "Sound",
                Modifier.padding(top = 12.dp, bottom = 4.dp),
                style = MaterialTheme.typography.labelLarge,
            )
            // Tapping a preset updates the local choice so the checkmark moves at once, then saves
            // it and plays a preview of it.
            for (preset in SoundPresets.all) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            choice = preset.id
                            repo.setSoundChoice(event, preset.id)
                            NotificationSoundPlayer.preview(context, preset.id)
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(preset.displayName, Modifier.weight(1f))
                    // At most one row is checked. A device-picked URI matches no preset id, so no
                    // row is checked in that case.
                    if (choice == preset.id) {
                        Icon(TorravikIcons.Check, null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            // This row only calls onPickFromDevice and the sheet stays open. The picked sound
            // comes back through the screen's launcher, which bumps refresh and so reloads choice
            // here.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPickFromDevice)
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Pick from device…", Modifier.weight(1f))
            }
        }
    }
}
