/*
 * Builds a diagnostics screen in Compose where the user can check app permissions, record and
 * replay microphone audio, and run a camera preview before a call. Two controllers are kept for
 * the screen's lifetime: one for audio and one for camera. Button handlers and permission-result
 * callbacks drive them and mirror their results into Compose state, which then picks the labels,
 * colours and buttons to show. A chosen encoding decides whether stopping a recording also runs
 * the Opus round trip. The TextureView created for the preview is stored in state so camera starts
 * can reach it, and leaving composition releases audio and stops the camera.
 */
package org.torravik.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.torravik.sdk.CameraOrientationCalibration
import org.torravik.ui.IosColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.LocalTopBarInset
import org.torravik.ui.TrackScroll
import org.torravik.ui.components.IosButton
import org.torravik.ui.components.IosButtonStyle
import org.torravik.ui.components.IosSectionCard
import org.torravik.ui.components.IosSegmentedControl
import org.torravik.ui.components.iosGray6
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.iosScrollPadding
import org.torravik.ui.icons.TorravikIcons
import org.torravik.util.AppPermissions
import org.torravik.util.IncomingCallNotifier

/**
 * Handler bound to the main looper, so any runnable posted to it runs on the UI thread.
 */
internal val mainHandler = Handler(Looper.getMainLooper())

// ── screen ───────────────────────────────────────────────────────────────────

@Composable
fun DiagnosticsTabScreen() {
    val context = LocalContext.current
    // Both controllers are remembered, so recompositions, the launcher callbacks and the dispose
    // block all act on the same instances.
    val audio = remember { DiagnosticAudioController() }
    val camera = remember { DiagnosticCameraController(context) }

    // Read when a recording is stopped (as the opusRoundTrip flag) and when choosing labels and
    // the Play button colour.
    var encoding by remember { mutableStateOf(DiagnosticEncoding.RAW_PCM) }

    // audio state
    var status by remember { mutableStateOf("Record, speak for 3–5 seconds, then play it back.") }
    // recording and playing together pick which of Stop, Record and Play appear, so at most one of
    // Stop or Record is shown at a time.
    var recording by remember { mutableStateOf(false) }
    var hasRecording by remember { mutableStateOf(false) }
    // Set just before play starts and cleared only by the play completion callback.
    var playing by remember { mutableStateOf(false) }

    // camera state
    var cameraRunning by remember { mutableStateOf(false) }
    // Besides being set by the camera controller, this text is matched by substring further down
    // to decide whether it is shown as an error.
    var cameraStatus by remember { mutableStateOf("Camera preview is not running.") }
    var isFront by remember { mutableStateOf(true) }
    // Stays null until the AndroidView factory runs; camera starts are skipped while it is null.
    var textureView by remember { mutableStateOf<TextureView?>(null) }
    // Computed once here, then refreshed only after the multi-permission dialog returns and when
    // the request button is tapped.
    var missingPermissions by remember { mutableStateOf(AppPermissions.missing(context)) }
    var fullScreenAllowed by remember {
        mutableStateOf(IncomingCallNotifier.canUseFullScreen(context))
    }
    // Read again on each return to the screen, as from the settings screen that grants it.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // startActivity returns before the user acts in Settings, so this resume read is what
        // picks up a newly granted full-screen permission.
        fullScreenAllowed = IncomingCallNotifier.canUseFullScreen(context)
    }

    // permission launchers
    val micPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Runs only after a grant from the dialog; the Record button calls start directly when
            // the permission is already held.
            audio.start(
                onStarted = { recording = true; status = "Recording…" },
                onError = { status = it },
            )
        } else {
            status = "Microphone access was denied."
        }
    }

    val camPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // If the preview view has not been created yet, the grant is accepted but no camera
            // start happens and the status is left as it was.
            textureView?.let { tv ->
                camera.start(tv) { running, msg ->
                    cameraRunning = running; cameraStatus = msg
                }
            }
        } else {
            cameraStatus = "Camera access was denied."
        }
    }

    val permissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The callback's result map is ignored; the missing list is re-read from the context so it
        // reflects what is granted now.
        missingPermissions = AppPermissions.missing(context)
    }

    // Keyed on Unit, so this runs once per entry into composition; onDispose frees the recorder
    // and camera when the screen leaves.
    DisposableEffect(Unit) {
        onDispose {
            audio.release()
            camera.stop()
        }
    }

    // TrackScroll receives the same scroll state that drives the column and its indicator.
    val diagScroll = rememberScrollState(); TrackScroll(diagScroll)
    val topInset = LocalTopBarInset.current
    val bottomInset = LocalBottomBarInset.current
    Column(
        Modifier.fillMaxSize().iosScrollIndicator(diagScroll, top = topInset, bottom = bottomInset).verticalScroll(diagScroll).padding(iosScrollPadding()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Encoding picker
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Diagnostics — Test audio & camera before a call", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(TorravikIcons.Info, null, Modifier.size(16.dp), tint = IosColors.blue)
                Text(
                    if (encoding == DiagnosticEncoding.OPUS) "Full pipeline: mic → encode (Opus) → decode → speaker, same as a real call."
                    else "Raw PCM — tests microphone only (no Opus encoding/decoding).",
                    fontSize = 12.sp,
                )
            }
            // Index 0 maps to RAW_PCM and 1 to OPUS in both selected and onSelect, so the order of
            // items must match both mappings.
            IosSegmentedControl(
                items = listOf("Raw PCM", "Opus encoded"),
                selected = if (encoding == DiagnosticEncoding.RAW_PCM) 0 else 1,
                onSelect = { encoding = if (it == 0) DiagnosticEncoding.RAW_PCM else DiagnosticEncoding.OPUS },
            )
        }

        // Required permissions — one-tap grant
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(TorravikIcons.Security, null, Modifier.size(20.dp))
                Text("Permissions", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                if (missingPermissions.isEmpty()) "Microphone, camera, Bluetooth and notifications are allowed."
                else "Not allowed: " + missingPermissions.joinToString { it.substringAfterLast('.') },
                fontSize = 12.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                IosButton("Request all permissions", {
                    missingPermissions = AppPermissions.missing(context)
                    // The list is re-read before launching so already granted entries are not
                    // requested again; with nothing missing no dialog opens.
                    if (missingPermissions.isNotEmpty()) permissionsLauncher.launch(missingPermissions.toTypedArray())
                })
                // Opens this app's system details page, built from the package name, where
                // permissions can be changed by hand.
                IosButton("Open Settings", {
                    context.startActivity(
                        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:${context.packageName}")),
                    )
                }, style = IosButtonStyle.Bordered)
            }
            // Shown only while the notifier reports full-screen use as not allowed.
            if (!fullScreenAllowed) {
                IosButton("Allow full-screen calls", {
                    context.startActivity(
                        Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                            .setData(Uri.parse("package:${context.packageName}")),
                    )
                    // This read happens as soon as the settings screen is launched, before the
                    // user can change anything there.
                    fullScreenAllowed = IncomingCallNotifier.canUseFullScreen(context)
                }, style = IosButtonStyle.Bordered)
            }
        }

        // ═══ Microphone Test ═══
        IosSectionCard("Microphone Test", icon = TorravikIcons.Mic) {
            Text(
                text = when {
                    // Recording is checked first, then playing; otherwise the idle hint depends on
                    // the chosen encoding.
                    recording -> "Recording..."
                    playing -> if (encoding == DiagnosticEncoding.OPUS) "Decoding Opus → Playing…" else "Playing back Raw PCM…"
                    else -> if (encoding == DiagnosticEncoding.OPUS) "Record → speak 3–5s → Decode+Play (full pipeline)" else "Record → speak 3–5s → Play to hear yourself"
                },
                modifier = Modifier.fillMaxWidth(),
                color = if (recording) IosColors.red else if (playing) IosColors.blue else MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (recording) {
                    IosButton("Stop", {
                        // stop returns whether audio was captured, and the Opus round trip is
                        // chosen by the encoding selected at stop time, not at start.
                        hasRecording = audio.stop(opusRoundTrip = encoding == DiagnosticEncoding.OPUS)
                        recording = false
                        // The "No audio" prefix here is what the error check below looks for to
                        // colour the icon red.
                        status = if (hasRecording) "Recording is ready for playback." else "No audio was captured."
                    }, style = IosButtonStyle.Bordered, color = Color.Gray, icon = TorravikIcons.StopCircle)
                } else if (!playing) {
                    // Hidden while playing, so a new recording cannot start over playback.
                    IosButton("Record", {
                        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED
                        ) {
                            audio.start(
                                onStarted = { recording = true; status = "Recording…" },
                                onError = { status = it },
                            )
                        } else {
                            micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }, color = IosColors.red, icon = TorravikIcons.FiberManualRecord)
                }
                Spacer(Modifier.weight(1f))
                // Play needs a captured recording and neither recording nor playback in progress.
                if (hasRecording && !recording && !playing) {
                    IosButton("Play", {
                        playing = true
                        audio.play { playing = false; status = "Playback finished." }
                    }, color = if (encoding == DiagnosticEncoding.OPUS) IosColors.green else IosColors.blue,
                        icon = TorravikIcons.PlayCircle)
                }
            }
            // Compares against the exact initial status text, so editing that text in one place
            // and not the other would make the idle hint show as a status line.
            if (!recording && !playing && status != "Record, speak for 3–5 seconds, then play it back.") {
                // Classifies the status by its wording: text containing "denied" or starting with
                // "ERROR" or "No audio" gets a red icon, any other gets blue.
                val err = status.contains("denied") || status.startsWith("ERROR") || status.startsWith("No audio")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(TorravikIcons.CheckCircle, null, Modifier.size(14.dp),
                        tint = if (err) IosColors.red else IosColors.blue.copy(alpha = 0.8f))
                    Text(status, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }

        // ═══ Camera Test ═══
        IosSectionCard("Camera Test", icon = TorravikIcons.CameraAlt) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(12.dp)),
            ) {
                AndroidView(
                    factory = { viewContext ->
                        TextureView(viewContext).apply {
                            // Stores the created view in state so the Start Camera handler and
                            // camera permission callback can pass it to the controller.
                            textureView = this
                            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {}

                                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                                // Stopping here keeps the camera from writing to a destroyed
                                // surface; returning true lets the TextureView release the
                                // SurfaceTexture itself.
                                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                    camera.stop()
                                    cameraRunning = false
                                    return true
                                }

                                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )

                if (cameraRunning) {
                    // The switch button only appears while the preview runs; isFront is re-read
                    // from the controller afterwards so the calibration section follows the active
                    // lens.
                    IosButton("", {
                        camera.switchCamera()
                        isFront = camera.isFront()
                    }, style = IosButtonStyle.Bordered, icon = TorravikIcons.Cameraswitch,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp))
                } else {
                    // Placeholder drawn over the TextureView while the camera is off; the
                    // translucent gray layer is painted on top of the gray6 fill.
                    Column(
                        Modifier.fillMaxSize().background(iosGray6).background(Color.Gray.copy(alpha = 0.15f)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    ) {
                        Icon(TorravikIcons.Videocam, null, Modifier.size(34.dp), tint = Color.Gray)
                        Text("Camera preview will appear here", color = Color.Gray, fontSize = 12.sp)
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (!cameraRunning) {
                    IosButton("Start Camera", {
                        // Starts straight away when the permission is held; otherwise the launcher
                        // asks and its callback does the start.
                        if (context.checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED
                        ) {
                            textureView?.let { tv ->
                                camera.start(tv) { running, msg ->
                                    cameraRunning = running; cameraStatus = msg
                                }
                            }
                        } else {
                            camPermLauncher.launch(Manifest.permission.CAMERA)
                        }
                    }, color = IosColors.green, icon = TorravikIcons.CameraAlt)
                } else {
                    IosButton("Stop Camera", {
                        // State is reset here directly rather than through the controller's status
                        // callback.
                        camera.stop()
                        cameraRunning = false
                        cameraStatus = "Camera preview is not running."
                    }, style = IosButtonStyle.Bordered, color = Color.Gray, icon = TorravikIcons.StopCircle)
                }
                Spacer(Modifier.weight(1f))
                // The status is shown only when it reads as an error: it contains "denied" or
                // "Unable", or "error" in any letter case.
                if (cameraStatus.contains("denied") || cameraStatus.contains("Unable") || cameraStatus.contains("error", ignoreCase = true)) {
                    Text(cameraStatus, color = IosColors.red, fontSize = 12.sp)
                }
            }

            HorizontalDivider()
            // Camera video orientation calibration for the current lens.
            var rotation by remember(isFront) {
                mutableStateOf(CameraOrientationCalibration.get(context, isFront))
            }
            val lens = if (isFront) "Front" else "Back"
            Text(
                "$lens camera orientation calibration: ${rotation}°",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each button persists the change, reads the stored value back for the label, then
                // asks the controller to apply the new rotation.
                OutlinedButton(onClick = {
                    CameraOrientationCalibration.adjust(context, isFront, -90)
                    rotation = CameraOrientationCalibration.get(context, isFront)
                    camera.refreshRotation()
                }) { Text("-90°") }
                OutlinedButton(onClick = {
                    CameraOrientationCalibration.adjust(context, isFront, 90)
                    rotation = CameraOrientationCalibration.get(context, isFront)
                    camera.refreshRotation()
                }) { Text("+90°") }
                // Reset goes through the same read-back and refresh steps as the two adjust
                // buttons.
                OutlinedButton(onClick = {
                    CameraOrientationCalibration.reset(context, isFront)
                    rotation = CameraOrientationCalibration.get(context, isFront)
                    camera.refreshRotation()
                }) { Text("Reset") }
            }
        }
    }
}
