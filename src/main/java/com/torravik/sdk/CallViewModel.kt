/*
 * Runs one voice or video call at a time for a TorravikClient. User actions (startCall, answer,
 * decline, cancelOutgoing, hangUp) and client callbacks (invite, invite ack, answered, ended,
 * timeout, cancelled, errors) move a CallState machine through Idle, Outgoing or Incoming, Active,
 * Ended and back to Idle. A call that becomes Active starts media through startMedia: audio focus
 * and routing, proximity lock, Opus decoding through a jitter buffer into playback, microphone
 * capture and, for video, camera capture and an H264 decoder. Every path that ends or abandons a
 * call tears all of this down through stopMedia. Timers on the main-looper Handler end calls that
 * never get an invite ack, never get media, or lose media mid-call, and short delayed retries
 * absorb invites and cancels that arrive out of order. A client must be assigned before calls can
 * start, because most actions return early without one.
 */
package com.torravik.sdk

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * Both constructor arguments may be null, so the call flow can run with only a client; startMedia
 * then skips focus, routing, the proximity lock and all video.
 */
class CallViewModel(
    // Optional: without it, audio focus, routing and route sensing are skipped.
    private val audioManager: AudioManager? = null,
    // Optional: without it, the proximity lock and local video capture are skipped.
    private val appContext: Context? = null,
) {
    /**
     * An Outgoing state holds an empty callId until the invite ack fills it in. The kind string is
     * compared only against "video" to choose video media and hasVideo.
     */
    sealed class CallState {
        data object Idle : CallState()
        data class Outgoing(val callId: String, val peerId: String, val roomId: String, val kind: String) : CallState()
        data class Incoming(val callId: String, val peerId: String, val roomId: String, val kind: String) : CallState()
        data class Connecting(val callId: String, val peerId: String, val roomId: String, val kind: String) : CallState()
        data class Active(val callId: String, val peerId: String, val roomId: String, val kind: String, val hasVideo: Boolean) : CallState()
        data class Ended(val reason: String = "") : CallState()

        /**
         * Incoming is not ongoing, so a ringing call can't be minimized, and entering Incoming,
         * Ended or Idle clears the minimized flag in the state setter.
         */
        val isOngoing: Boolean get() = this is Outgoing || this is Connecting || this is Active

        /**
         * The else branch covers Idle, Incoming and Ended, none of which count as ongoing.
         */
        val minimizedBannerTitle: String get() = when (this) {
            is Outgoing -> "Calling…"
            is Connecting -> "Connecting…"
            is Active -> if (hasVideo) "Video call in progress" else "Voice call in progress"
            else -> "Call in progress"
        }
    }

    /**
     * The public setter ignores null, so once a client is assigned this field stays non-null until
     * another client replaces it.
     */
    @Volatile private var _client: TorravikClient? = null
    /**
     * Each assignment registers every callback on the new client, so reconnect passes through here
     * and rewires the media and call-event paths.
     */
    var client: TorravikClient?
        get() = _client
        set(value) {
            // A null assignment, including reconnect(null), leaves the previous client and its
            // callbacks in place and does not touch lastConnectedAt.
            if (value == null) return
            _client = value
            // Invites arriving shortly after a (re)connect are held briefly; see onCallInvite.
            lastConnectedAt = System.currentTimeMillis()
            // Register callbacks
            value.setOnVideoFrame(object : OnVideoFrameCallback {
                // The first frame from any stream other than localStreamId latches remoteStreamId,
                // and later frames from other streams are dropped. For example, with localStreamId
                // 3, frames from stream 7 and then stream 9: stream 7 is latched and decoded, and
                // stream 9 is ignored until stopMedia clears the latch. Audio and video share one
                // latch.
                override fun onVideoFrame(streamId: Int, seq: Int, payload: ByteBuffer?, keyframe: Boolean, pts: Long) {
                    payload ?: return
                    // Frames are dropped outside Connecting and Active, so media that arrives
                    // before answering or after hanging up never reaches a decoder.
                    if (state !is CallState.Connecting && state !is CallState.Active) return
                    if (streamId == localStreamId) return
                    if (remoteStreamId == null) {
                        remoteStreamId = streamId
                    }
                    val remoteId = remoteStreamId
                    if (remoteId != null && streamId == remoteId) {
                        // The guard exists only between startMedia and stopMedia. A stale frame is
                        // dropped before it can count as received media for the watchdogs.
                        videoStalenessGuard?.let { guard ->
                            val result = guard.check(pts)
                            if (result.isStale) {
                                Log.d("CallVM", "dropped stale video frame: driftMs=${result.driftMs} gapMs=${result.gapMs} offsetMs=${guard.initialOffsetMs ?: 0.0} maxStaleMs=${guard.maxStaleMs}")
                                return
                            }
                            if (!didLogFirstAcceptedVideoFrame) {
                                didLogFirstAcceptedVideoFrame = true
                                Log.d("CallVM", "first accepted video frame: gapMs=${result.gapMs} driftMs=${result.driftMs}")
                            }
                        }
                        // These two fields feed the no-media watchdog and the mid-call silence
                        // monitor.
                        didReceiveAnyMediaFrame = true
                        lastMediaFrameAt = System.currentTimeMillis()
                        // The bytes are copied out because the decoder takes a ByteArray. Reading
                        // them advances the payload's position.
                        val data = ByteArray(payload.remaining())
                        payload.get(data)
                        // The decoder is built lazily under the lock so it can't race
                        // onRemoteVideoSurfaceDestroyed or stopMedia releasing it. When there is
                        // no provider or it returns no surface, the decoder stays null, this frame
                        // is dropped, and the next frame tries again.
                        val decoder: H264Decoder? = synchronized(videoDecoderLock) {
                            if (videoDecoder == null) {
                                videoDecoder = remoteVideoSurfaceProvider?.invoke()
                                    ?.let { H264Decoder(it) }
                                videoDecoder?.onFormatChanged = { width, height ->
                                    remoteVideoSize.value = width to height
                                }
                            }
                            videoDecoder
                        }
                        // Decoding runs outside the lock on the reference taken inside it.
                        decoder?.decode(data, keyframe, pts)
                    }
                }
            })
            value.setOnAudioFrame(object : OnAudioFrameCallback {
                override fun onAudioFrame(streamId: Int, seq: Int, payload: ByteBuffer?, pts: Long) {
                    payload ?: return
                    if (state !is CallState.Connecting && state !is CallState.Active) return
                    if (streamId == localStreamId) return
                    if (remoteStreamId == null) {
                        remoteStreamId = streamId
                    }
                    val remoteId = remoteStreamId
                    if (remoteId != null && streamId == remoteId) {
                        audioStalenessGuard?.let { guard ->
                            val result = guard.check(pts)
                            if (result.isStale) {
                                Log.d("CallVM", "dropped stale audio frame: driftMs=${result.driftMs} gapMs=${result.gapMs} offsetMs=${guard.initialOffsetMs ?: 0.0} maxStaleMs=${guard.maxStaleMs}")
                                return
                            }
                            if (!didLogFirstAcceptedAudioFrame) {
                                didLogFirstAcceptedAudioFrame = true
                                Log.d("CallVM", "first accepted audio frame: gapMs=${result.gapMs} driftMs=${result.driftMs}")
                            }
                        }
                        didReceiveAnyMediaFrame = true
                        lastMediaFrameAt = System.currentTimeMillis()
                        // Frames are dropped while the jitter buffer already holds 50.
                        if (jitterBuffer.bufferedFrameCount < 50) {
                            val data = ByteArray(payload.remaining())
                            payload.get(data)
                            payload.rewind()
                            jitterBuffer.push(seq, data)
                        }
                    }
                }
            })
            // Wire call event callbacks from the SDK
            value.setOnCallAnswered(object : OnCallAnsweredCallback {
                override fun onCallAnswered(callId: String, roomId: String) {
                    this@CallViewModel.onCallAnswered(callId)
                }
            })
            value.setOnCallEnded(object : OnCallEndedCallback {
                override fun onCallEnded(callId: String, reason: String) {
                    this@CallViewModel.onCallEnded(callId, reason)
                }
            })
            value.setOnCallTimeout(object : OnCallTimeoutCallback {
                override fun onCallTimeout(callId: String, reason: String) {
                    this@CallViewModel.onCallTimeout(callId, reason)
                }
            })
            value.setOnCallEscalationFailed(object : OnCallEscalationFailedCallback {
                override fun onCallEscalationFailed(roomId: String, operation: String, reason: String) {
                    this@CallViewModel.onCallEscalationFailed(roomId, operation, reason)
                }
            })
            value.setOnCallInvite(object : OnCallInviteCallback {
                override fun onCallInvite(callId: String, callerId: String, roomId: String, kind: String) {
                    this@CallViewModel.onCallInvite(callId, callerId, roomId, kind)
                }
            })
            value.setOnCallCancelled(object : OnCallCancelledCallback {
                override fun onCallCancelled(callId: String, reason: String) {
                    this@CallViewModel.onCallCancelled(callId, reason)
                }
            })
            // Ends an ongoing call when the native layer rejects a call frame
            // this client sent. Errors for other frame types are ignored.
            value.setOnOperationError(object : OnOperationErrorCallback {
                override fun onOperationError(frameType: Int, message: String) {
                    // Only the call frame types in OPERATION_ERROR_TYPES are handled. The error
                    // message becomes the Ended reason shown to the user.
                    if (frameType !in CallFrameType.OPERATION_ERROR_TYPES) return
                    when (state) {
                        is CallState.Outgoing, is CallState.Connecting, is CallState.Active -> {
                            Log.w("CallVM", "onOperationError: frameType=0x${frameType.toString(16)} message=$message")
                            stopMedia()
                            state = CallState.Ended(reason = message)
                            resetToIdleAfterDelay()
                        }
                        else -> {}
                    }
                }
            })
            // Invite acks carry the server-assigned callId of an outgoing call.
            value.setOnCallInviteAck(object : OnCallInviteAckCallback {
                override fun onCallInviteAck(callId: String, calleeId: String, roomId: String, kind: String) {
                    this@CallViewModel.onCallInviteAckFromNative(callId, calleeId, roomId, kind)
                }
            })
        }

    // Written only by minimizeCallUI()/expandCallUI() and the state setter.
    var isCallUIMinimized: Boolean by mutableStateOf(false)
        private set

    private val _state = mutableStateOf<CallState>(CallState.Idle)
    var state: CallState
        get() = _state.value
        set(value) {
            // CallState subclasses compare by value, so assigning an equal state, such as the same
            // Ended reason twice, neither updates Compose state nor calls onStateChanged.
            if (_state.value == value) return
            _state.value = value
            if (!value.isOngoing) {
                isCallUIMinimized = false
            }
            // The listener runs on whatever thread assigns the state, which includes client
            // callbacks and main-looper timers.
            onStateChanged?.invoke(value)
        }

    fun minimizeCallUI() { if (state.isOngoing) isCallUIMinimized = true }
    fun expandCallUI() {
        isCallUIMinimized = false
        // Ask the local video encoder for a fresh keyframe.
        videoCaptureEngine?.requestKeyframe()
    }

    /**
     * The value is 0 until the first call connects. answer and onCallAnswered then take the next
     * value from nextStreamId (1, 2, 3 and so on across calls). It is not reset when a call ends,
     * so later hangUp calls reuse the last value.
     */
    @Volatile private var _localStreamId: Int = 0
    val localStreamId: Int get() = _localStreamId

    private val nextStreamId = AtomicInteger(1)

    // Rooms joined for calls by this view model; each is forgotten once left.
    private val joinedRoomIds = mutableSetOf<String>()

    /**
     * Returns without calling the client for an empty or untracked room. A null client leaves the
     * room tracked; otherwise the room is forgotten whatever leaveRoom returns.
     */
    private fun leaveCurrentRoom(roomId: String) {
        if (roomId.isEmpty() || roomId !in joinedRoomIds) return
        val leftSuccessfully = _client?.leaveRoom(roomId) ?: return
        if (leftSuccessfully) {
            joinedRoomIds.remove(roomId)
        } else if (roomId in joinedRoomIds) {
            // Forget the room even when leaving it failed.
            joinedRoomIds.remove(roomId)
        }
    }

    /**
     * A failed join isn't recorded, so the next call for that room tries joinRoom again. Callers
     * go on with the call whether or not the join succeeded.
     */
    private fun ensureJoinedRoom(roomId: String) {
        if (roomId.isEmpty() || roomId in joinedRoomIds) return
        val joinedSuccessfully = _client?.joinRoom(roomId) ?: return
        if (joinedSuccessfully) {
            joinedRoomIds.add(roomId)
        }
    }

    // Supplies the surface the remote video is decoded into; cleared when
    // that surface is destroyed.
    @Volatile var remoteVideoSurfaceProvider: (() -> Surface?)? = null
    @Volatile private var videoDecoder: H264Decoder? = null
    private val videoDecoderLock = Any()
    /**
     * Cleared in stopMedia so the next call latches whichever remote stream sends first.
     */
    @Volatile private var remoteStreamId: Int? = null

    // Remote video dimensions as Pair<width, height>, or null.
    val remoteVideoSize = mutableStateOf<Pair<Int, Int>?>(null)

    /**
     * The provider is cleared before the decoder is released under the lock. A frame arriving
     * afterwards therefore finds no surface and leaves the decoder null instead of rebuilding it
     * on the destroyed surface.
     */
    fun onRemoteVideoSurfaceDestroyed() {
        remoteVideoSurfaceProvider = null
        synchronized(videoDecoderLock) {
            videoDecoder?.release()
            videoDecoder = null
        }
    }

    // Local camera capture; only set during video calls.
    private var videoCaptureEngine: VideoCaptureEngine? = null

    val hasLocalVideo: Boolean get() = videoCaptureEngine != null

    /**
     * Without a capture engine, reads return null and writes are dropped.
     */
    var localPreviewSurface: Surface?
        get() = videoCaptureEngine?.previewSurface
        set(surface) {
            videoCaptureEngine?.previewSurface = surface
        }

    /**
     * Without a capture engine these fall back to front-facing and an orientation of 90.
     */
    val isFrontCamera: Boolean
        get() = videoCaptureEngine?.isFrontFacing ?: true

    val localCameraSensorOrientation: Int
        get() = videoCaptureEngine?.currentSensorOrientation ?: 90

    /**
     * Frame type codes that the native layer reports in onOperationError. Only these ones end a
     * call.
     */
    private object CallFrameType {
        const val CALL_INVITE: Int = 0x40
        const val CALL_ANSWERED: Int = 0x43
        const val CALL_REDIRECT: Int = 0x45
        const val CALL_CANCEL: Int = 0x46
        const val CALL_ENDED: Int = 0x47
        const val CALL_TIMEOUT: Int = 0x48

        val OPERATION_ERROR_TYPES: Set<Int> =
            setOf(CALL_INVITE, CALL_ANSWERED, CALL_REDIRECT, CALL_CANCEL, CALL_ENDED, CALL_TIMEOUT)
    }

    /**
     * One capture engine is reused across calls. Its sustained-silence callback drives
     * microphoneSeemsSilent for the UI.
     */
    private var captureEngine: AudioCaptureEngine = AudioCaptureEngine().apply {
        onSustainedSilenceStateChanged = { silentNow -> microphoneSeemsSilent.value = silentNow }
    }
    /**
     * audioDecoder and jitterBuffer are first set in startMedia. playbackEngine is set earlier, in
     * setupPlaybackEngine, when an invite rings. Code that can run before then checks
     * isInitialized, and stopMedia also wraps the close in a try.
     */
    private lateinit var audioDecoder: OpusDecoder
    private lateinit var jitterBuffer: AudioJitterBuffer
    private lateinit var playbackEngine: AudioPlaybackEngine
    private var audioStalenessGuard: MediaStalenessGuard? = null
    private var videoStalenessGuard: MediaStalenessGuard? = null
    @Volatile private var didLogFirstAcceptedAudioFrame = false
    @Volatile private var didLogFirstAcceptedVideoFrame = false
    // Hold-to-ear proximity lock; null when appContext wasn't provided.
    private val proximityLock by lazy { appContext?.let { ProximityScreenLock(it) } }
    /**
     * True from startProximityLock to stopProximityLock. It is one of the two inputs to
     * ProximityScreenLock.shouldHold.
     */
    private var callAudioActive = false
    private var routeListenerRegistered = false
    /**
     * Re-evaluates the lock whenever the communication device changes, for example when a headset
     * connects. It is registered only while call audio is active.
     */
    private val routeListener = AudioManager.OnCommunicationDeviceChangedListener {
        updateProximityLock()
    }
    val speakerMode = mutableStateOf<SpeakerMode>(SpeakerMode.QUIET)
    val microphoneSeemsSilent = mutableStateOf(false)
    // Frames later than this are dropped instead of played.
    private val mediaStaleThresholdMs: Double = 700.0
    // Extra slack video gets on top of the audio guard's initial offset.
    private val videoStartupAllowanceMs: Double = 2000.0
    // Video's absorbable offset while the audio guard has none yet.
    private val videoFallbackAbsorbableOffsetMs: Double = 3500.0
    // Ends a call that never receives any media.
    private val noMediaTimeoutMs = 10_000L
    /**
     * All watchdog runnables are posted to this main-looper Handler, so they run on the main
     * thread. Each is removed through the field that holds it.
     */
    private var noMediaWatchdogRunnable: Runnable? = null
    @Volatile private var didReceiveAnyMediaFrame = false
    private val watchdogHandler = Handler(Looper.getMainLooper())
    // Ends an outgoing call whose invite is never acknowledged.
    private val inviteAckTimeoutMs = 15_000L
    private var inviteAckWatchdogRunnable: Runnable? = null
    // Ends a call whose media stops arriving mid-call.
    private val midCallSilenceTimeoutMs = 25_000L
    private var midCallSilenceRunnable: Runnable? = null
    /**
     * The monitor checks every 3 s against a 25 s limit, so a call ends between 25 and 28 s after
     * its last accepted frame.
     */
    private val midCallSilenceCheckIntervalMs = 3_000L
    /**
     * Zero means no frame has been accepted yet. The mid-call monitor skips that case and leaves
     * it to the no-media watchdog.
     */
    @Volatile private var lastMediaFrameAt = 0L

    var onStateChanged: ((CallState) -> Unit)? = null

    /**
     * Starts at construction time, so invites within the replay window of creating the view model
     * are held as well.
     */
    private var lastConnectedAt = System.currentTimeMillis()
    /**
     * Also invoked when an invite is suppressed because its cancel arrived first, not only when a
     * busy reply is sent.
     */
    var onBusyInviteRejected: ((callId: String, callerId: String, kind: String) -> Unit)? = null
    var isMicMuted: Boolean by mutableStateOf(false)
        private set
    var localVideoMode: LocalVideoMode by mutableStateOf(LocalVideoMode.Front)
        private set

    /**
     * Capture is paused rather than stopped, so unmuting resumes the same capture session.
     */
    fun setMuted(muted: Boolean) {
        isMicMuted = muted
        if (muted) captureEngine.pauseCapture() else captureEngine.resumeCapture()
    }

    fun cycleSpeakerMode() {
        setSpeakerMode(speakerMode.value.next())
    }

    /**
     * MUTED silences playback through volume 0 and keeps the non-speaker route. Only LOUD forces
     * the built-in speaker.
     */
    private fun setSpeakerMode(mode: SpeakerMode) {
        speakerMode.value = mode
        applySpeakerRoute(mode.routesToSpeaker)
        updateProximityLock()
        if (::playbackEngine.isInitialized) {
            playbackEngine.volume = if (mode == SpeakerMode.MUTED) 0f else 1f
        }
    }

    // Speaker when enabled; otherwise Bluetooth, then wired or USB headsets,
    // falling back to the default route.
    private fun applySpeakerRoute(enabled: Boolean) {
        // firstOfType returns the first device in the system's list whose type is in the group.
        // Within a group, list order decides, not the order of the types passed in.
        val audioManager = audioManager ?: return
        val devices = audioManager.availableCommunicationDevices
        val target = if (enabled) {
            devices.firstOfType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        } else {
            devices.firstOfType(
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
            ) ?: devices.firstOfType(
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET,
            )
        }
        // When no suitable device exists or the system refuses it, clearing the forced device
        // returns routing to the system default.
        if (target == null || !audioManager.setCommunicationDevice(target)) {
            if (target != null) Log.d("CallViewModel", "setCommunicationDevice refused for type ${target.type}")
            audioManager.clearCommunicationDevice()
        }
    }

    private fun List<AudioDeviceInfo>.firstOfType(vararg types: Int): AudioDeviceInfo? =
        firstOrNull { it.type in types }

    /**
     * Cycles Front, Back, Off and back to Front. The mode changes even in a voice call where no
     * capture engine exists.
     */
    fun cycleLocalVideo() {
        if (state !is CallState.Connecting && state !is CallState.Active) return
        when (localVideoMode) {
            LocalVideoMode.Front -> {
                localVideoMode = LocalVideoMode.Back
                videoCaptureEngine?.setCameraFacing(false)
                // Leaving Front resumes capture only if it was paused, while leaving Off always
                // resumes it.
                if (videoCaptureEngine?.state is VideoCaptureEngine.State.Paused) {
                    videoCaptureEngine?.resumeCapture()
                }
            }
            LocalVideoMode.Back -> {
                localVideoMode = LocalVideoMode.Off
                videoCaptureEngine?.pauseCapture()
            }
            LocalVideoMode.Off -> {
                localVideoMode = LocalVideoMode.Front
                videoCaptureEngine?.setCameraFacing(true)
                videoCaptureEngine?.resumeCapture()
            }
        }
    }

    // Call ids whose cancel arrived before their invite, with the time of the cancel.
    private val recentlyCancelledCallIds = Collections.synchronizedMap(mutableMapOf<String, Long>())
    private val cancelRaceWindowMs = 10_000L

    /**
     * Pruning runs only from onCallCancelled. An entry recorded at t=0 is dropped by a prune at
     * t=10001 but kept by one at t=10000.
     */
    private fun pruneRecentlyCancelledCallIds() {
        val nowMs = System.currentTimeMillis()
        synchronized(recentlyCancelledCallIds) {
            recentlyCancelledCallIds.entries.removeAll { nowMs - it.value > cancelRaceWindowMs }
        }
    }
    /**
     * After 15 s, if the call is still Outgoing with an empty callId, the room is left and the
     * call ends. An ack, a cancel or any other state change turns the timer into a no-op.
     * Scheduling again replaces the previous timer.
     */
    private fun scheduleInviteAckWatchdog(roomId: String) {
        inviteAckWatchdogRunnable?.let { watchdogHandler.removeCallbacks(it) }
        val runnable = Runnable {
            val outgoing = state as? CallState.Outgoing ?: return@Runnable
            if (outgoing.callId.isNotEmpty()) return@Runnable
            Log.w("CallVM", "inviteAckWatchdog: no FrameCallInviteAck within ${inviteAckTimeoutMs}ms — invite likely dropped in flight")
            leaveCurrentRoom(roomId)
            state = CallState.Ended(reason = "Couldn't reach the server — check your connection and try again")
            resetToIdleAfterDelay()
        }
        inviteAckWatchdogRunnable = runnable
        watchdogHandler.postDelayed(runnable, inviteAckTimeoutMs)
    }

    private fun cancelInviteAckWatchdog() {
        inviteAckWatchdogRunnable?.let { watchdogHandler.removeCallbacks(it) }
        inviteAckWatchdogRunnable = null
    }

    /**
     * Fills in the callId of an outgoing call that hasn't got one yet, or
     * sends a cancel that was deferred until the callId was known.
     */
    fun onCallInviteAckFromNative(callId: String, calleeId: String, roomId: String, kind: String) {
        // The first ack for an Outgoing call without a callId fills it in and stops the ack
        // watchdog. It is handled only once, because a later ack finds the callId already set.
        if (state is CallState.Outgoing && (state as CallState.Outgoing).callId.isEmpty()) {
            cancelInviteAckWatchdog()
            state = CallState.Outgoing(callId, calleeId, roomId, kind)
            return
        }
        // The caller cancelled before the ack arrived; send that cancel now.
        val pendingReason = pendingCancelReason ?: return
        pendingCancelReason = null
        val targetRoomId = pendingCancelRoomId ?: roomId
        pendingCancelRoomId = null
        _client?.cancelCall(callId, targetRoomId, pendingReason)
        leaveCurrentRoom(targetRoomId)
    }

    fun reconnect(client: TorravikClient?) {
        this.client = client
    }

    @Volatile private var focusRequest: AudioFocusRequest? = null

    /**
     * Called when an invite starts ringing and again in startMedia, so answering replaces the
     * engine created while ringing.
     */
    private fun setupPlaybackEngine() {
        // An engine set up while the call rang is closed before its replacement.
        if (::playbackEngine.isInitialized) playbackEngine.close()
        playbackEngine = AudioPlaybackEngine(audioManager, AudioManager.STREAM_VOICE_CALL).also { it.start() }
    }

    // Transient focus in communication mode, so the system treats this as a call.
    private fun requestCallAudioFocus() {
        // Communication mode is set before focus is requested. The request is kept so
        // releaseCallAudioFocus can abandon that same request.
        val am = audioManager ?: return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            ).build()
        am.requestAudioFocus(focusRequest!!)
    }

    /**
     * A null device type is passed when there is no audio manager or no forced communication
     * device.
     */
    private fun updateProximityLock() {
        proximityLock?.hold(
            ProximityScreenLock.shouldHold(
                callAudioActive,
                audioManager?.communicationDevice?.type,
            ),
        )
    }

    /**
     * callAudioActive is set even without a context, but the route listener is registered only
     * when both a context and an audio manager exist.
     */
    private fun startProximityLock() {
        callAudioActive = true
        val context = appContext ?: return
        audioManager?.let {
            it.addOnCommunicationDeviceChangedListener(context.mainExecutor, routeListener)
            routeListenerRegistered = true
        }
        updateProximityLock()
    }

    /**
     * The registration flag keeps the listener from being removed twice and lets stop run after a
     * start that registered nothing.
     */
    private fun stopProximityLock() {
        if (routeListenerRegistered) {
            audioManager?.removeOnCommunicationDeviceChangedListener(routeListener)
            routeListenerRegistered = false
        }
        callAudioActive = false
        proximityLock?.hold(false)
    }

    private fun releaseCallAudioFocus() {
        val am = audioManager ?: return
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
        am.clearCommunicationDevice()
        am.mode = AudioManager.MODE_NORMAL
        focusRequest = null
    }

    /**
     * Returns before touching anything when there is no client. Otherwise it runs in this order:
     * focus and proximity lock; 48 kHz mono decoding into a fresh playback engine; staleness
     * guards; watchdogs; microphone capture; then, for video calls with a context, the remote
     * decoder and camera capture. Callers set the stream ID first because capture starts with
     * localStreamId.
     */
    private fun startMedia(kind: String) {
        val currentClient = _client ?: return
        requestCallAudioFocus()
        startProximityLock()

        val sampleRate = 48000
        val channels = 1
        audioDecoder = OpusDecoder(sampleRate, channels)
        setupPlaybackEngine()
        audioStalenessGuard = MediaStalenessGuard(mediaStaleThresholdMs)
        // Video may absorb a larger initial offset than audio. If the audio guard settled at 400
        // ms, video allows 2400 ms; before audio has an offset, video allows 3500 ms.
        videoStalenessGuard = MediaStalenessGuard(
            mediaStaleThresholdMs,
            {
                val audioOffset = audioStalenessGuard?.initialOffsetMs
                if (audioOffset != null) audioOffset + videoStartupAllowanceMs
                else videoFallbackAbsorbableOffsetMs
            },
        )
        jitterBuffer = AudioJitterBuffer(audioDecoder) { frame ->
            playbackEngine.playPCM(frame)
        }
        // These flags are reset before the watchdogs start so frames from a previous call can't
        // count for this one.
        didReceiveAnyMediaFrame = false
        didLogFirstAcceptedAudioFrame = false
        didLogFirstAcceptedVideoFrame = false
        scheduleNoMediaWatchdog()
        startMidCallSilenceMonitor()

        captureEngine.client = currentClient
        // Audio capture gets a higher target bitrate in video calls: 48000 bits per second against
        // 24000 for voice.
        captureEngine.targetBitrateBitsPerSecond = if (kind == "video") 48000 else 24000
        captureEngine.startCapture(localStreamId, currentClient)

        if (kind == "video" && appContext != null) {
            // Build the remote decoder up front when its surface already exists;
            // otherwise the first video frame builds it.
            val surface = remoteVideoSurfaceProvider?.invoke()
            if (surface != null) {
                synchronized(videoDecoderLock) {
                    val decoder = H264Decoder(surface)
                    decoder.onFormatChanged = { width, height ->
                        remoteVideoSize.value = width to height
                    }
                    videoDecoder = decoder
                }
            }

            // Each video call starts on the front camera whatever mode the previous call ended in.
            localVideoMode = LocalVideoMode.Front
            val vce = VideoCaptureEngine(appContext)
            vce.client = currentClient
            vce.setCameraFacing(true)
            vce.startCapture(localStreamId, currentClient)
            videoCaptureEngine = vce
        }
    }

    /**
     * Runs even when media never started, as in decline or cancelOutgoing. Null checks,
     * isInitialized checks and the try blocks let it do so. It does not touch the deferred-cancel
     * fields, which must outlive the call until the invite ack arrives.
     */
    private fun stopMedia() {
        noMediaWatchdogRunnable?.let { watchdogHandler.removeCallbacks(it) }
        noMediaWatchdogRunnable = null
        cancelInviteAckWatchdog()
        midCallSilenceRunnable?.let { watchdogHandler.removeCallbacks(it) }
        midCallSilenceRunnable = null
        lastMediaFrameAt = 0L
        audioStalenessGuard = null
        videoStalenessGuard = null
        stopProximityLock()
        isMicMuted = false
        // The forced route is cleared below, so the next call starts on the default mode.
        speakerMode.value = SpeakerMode.QUIET
        releaseCallAudioFocus()
        try { captureEngine.stopCapture() } catch (_: Exception) {}
        try { playbackEngine.close() } catch (_: Exception) {}
        videoCaptureEngine?.stopCapture()
        videoCaptureEngine = null
        synchronized(videoDecoderLock) {
            videoDecoder?.release()
            videoDecoder = null
        }
        remoteVideoSize.value = null
        remoteStreamId = null
        if (::jitterBuffer.isInitialized) jitterBuffer.reset()
        if (::audioDecoder.isInitialized) audioDecoder.close()
    }

    /**
     * Fires 10 s after startMedia. It ends the call only if no frame from the latched remote
     * stream has passed its staleness guard and the call is still Connecting or Active.
     */
    private fun scheduleNoMediaWatchdog() {
        noMediaWatchdogRunnable?.let { watchdogHandler.removeCallbacks(it) }
        val runnable = Runnable {
            if (didReceiveAnyMediaFrame || (state !is CallState.Connecting && state !is CallState.Active)) return@Runnable
            endCallDueToNoMedia()
        }
        noMediaWatchdogRunnable = runnable
        watchdogHandler.postDelayed(runnable, noMediaTimeoutMs)
    }

    /**
     * Tells the client to hang up before tearing down media, then shows Ended for the reset delay.
     */
    private fun endCallDueToNoMedia() {
        _client?.hangUp(localStreamId)
        stopMedia()
        state = CallState.Ended(reason = "No media received — check your connection")
        resetToIdleAfterDelay()
    }

    /**
     * The runnable reposts itself every 3 s until it ends the call or stopMedia removes it. The
     * lateinit var lets the lambda refer to itself. Only Active calls are checked; in other states
     * it keeps polling.
     */
    private fun startMidCallSilenceMonitor() {
        midCallSilenceRunnable?.let { watchdogHandler.removeCallbacks(it) }
        lateinit var runnable: Runnable
        runnable = Runnable {
            if (state is CallState.Active && lastMediaFrameAt != 0L &&
                System.currentTimeMillis() - lastMediaFrameAt >= midCallSilenceTimeoutMs
            ) {
                Log.d("CallVM", "no media received for ${midCallSilenceTimeoutMs}ms mid-call — connection likely dead, ending call")
                endCallDueToConnectionLost()
                return@Runnable
            }
            watchdogHandler.postDelayed(runnable, midCallSilenceCheckIntervalMs)
        }
        midCallSilenceRunnable = runnable
        watchdogHandler.postDelayed(runnable, midCallSilenceCheckIntervalMs)
    }

    /** Ends a connecting or active call when the transport drops. */
    fun onTransportDisconnected() {
        if (state !is CallState.Connecting && state !is CallState.Active) return
        Log.d("CallVM", "transport disconnected during an active call — ending call")
        endCallDueToConnectionLost()
    }

    private fun endCallDueToConnectionLost() {
        _client?.hangUp(localStreamId)
        stopMedia()
        state = CallState.Ended(reason = "Connection lost — call ended")
        resetToIdleAfterDelay()
    }

    /**
     * Requires a client and Idle. The Outgoing state appears before the client sends the invite,
     * with an empty callId that the ack fills in. If the client reports failure, the room is left
     * and the call goes to Ended. Media does not start until onCallAnswered.
     */
    fun startCall(peerId: String, roomId: String, kind: String) {
        val currentClient = _client ?: return
        if (state !is CallState.Idle) return
        ensureJoinedRoom(roomId)
        state = CallState.Outgoing(callId = "", peerId = peerId, roomId = roomId, kind = kind)
        if (!currentClient.startCall(peerId, roomId, kind)) {
            leaveCurrentRoom(roomId)
            state = CallState.Ended(reason = "Couldn't start the call — check your connection and try again")
            resetToIdleAfterDelay()
            return
        }
        scheduleInviteAckWatchdog(roomId)
    }

    /**
     * Media starts before the state becomes Active, so the frame callbacks, which accept only
     * Connecting and Active, find the jitter buffer and guards ready. The client is told of the
     * answer last, with the new stream ID.
     */
    fun answer() {
        val incoming = state as? CallState.Incoming ?: return
        val currentClient = _client ?: return

        ensureJoinedRoom(incoming.roomId)

        // A fresh stream ID for this call's outgoing media.
        _localStreamId = nextStreamId.getAndIncrement()

        startMedia(incoming.kind)
        state = CallState.Active(
            callId = incoming.callId,
            peerId = incoming.peerId,
            roomId = incoming.roomId,
            kind = incoming.kind,
            hasVideo = incoming.kind == "video",
        )

        currentClient.answerCall(incoming.callId, incoming.roomId, incoming.kind, localStreamId)
    }

    /**
     * stopMedia here mainly closes the playback engine created when the invite rang. The state
     * goes straight to Idle without an Ended pause.
     */
    fun decline() {
        val incoming = state as? CallState.Incoming ?: return
        _client?.cancelCall(incoming.callId, incoming.roomId, "declined_by_callee")
        leaveCurrentRoom(incoming.roomId)
        stopMedia()
        state = CallState.Idle
    }

    // A cancel made before the invite ack arrived; sent once the ack
    // supplies the callId (see onCallInviteAckFromNative).
    private var pendingCancelReason: String? = null
    private var pendingCancelRoomId: String? = null

    /**
     * With no callId yet, the cancel can't be addressed, so the reason and room are stored and the
     * UI returns to Idle at once. onCallInviteAckFromNative later sends the cancel and leaves the
     * room.
     */
    fun cancelOutgoing() {
        val outgoing = state as? CallState.Outgoing ?: return
        cancelInviteAckWatchdog()
        if (outgoing.callId.isEmpty()) {
            pendingCancelReason = "cancelled_by_caller"
            pendingCancelRoomId = outgoing.roomId
            stopMedia()
            state = CallState.Idle
            return
        }
        _client?.cancelCall(outgoing.callId, outgoing.roomId, "cancelled_by_caller")
        leaveCurrentRoom(outgoing.roomId)
        stopMedia()
        state = CallState.Idle
    }

    /**
     * Outside Active and Connecting the room ID is empty, so leaveCurrentRoom does nothing while
     * the client is still told to hang up.
     */
    fun hangUp() {
        val roomId = when (val s = state) {
            is CallState.Active -> s.roomId
            is CallState.Connecting -> s.roomId
            else -> ""
        }
        _client?.hangUp(localStreamId)
        leaveCurrentRoom(roomId)
        stopMedia()
        state = CallState.Idle
    }

    /**
     * A blank callId matches any Outgoing call. A non-blank one must equal the stored callId, so
     * an answer that arrives before the invite ack fills the callId in is ignored.
     */
    fun onCallAnswered(callId: String) {
        val outgoing = state as? CallState.Outgoing ?: return
        if (outgoing.callId != callId && callId.isNotEmpty()) return
        val currentClient = _client ?: return

        // Assign a stream ID, start capture, join the call's media, then
        // transition to Active UI.
        _localStreamId = nextStreamId.getAndIncrement()
        startMedia(outgoing.kind)
        currentClient.joinCallMedia(callId, outgoing.roomId, localStreamId)
        state = CallState.Active(
            callId = outgoing.callId,
            peerId = outgoing.peerId,
            roomId = outgoing.roomId,
            kind = outgoing.kind,
            hasVideo = outgoing.kind == "video",
        )
    }

    /**
     * Both values use the same rule: the callId matches the live call, or the callId is blank. A
     * non-matching callId gives an empty room, which leaveCurrentRoom ignores, and leaves the
     * state unchanged.
     */
    fun onCallEnded(callId: String, reason: String = "") {
        val roomId = when (val s = state) {
            is CallState.Active -> if (s.callId == callId || callId.isEmpty()) s.roomId else ""
            is CallState.Connecting -> if (s.callId == callId || callId.isEmpty()) s.roomId else ""
            else -> ""
        }
        // A blank callId matches the live call.
        val matchesLive = when (val s = state) {
            is CallState.Active -> s.callId == callId || callId.isEmpty()
            is CallState.Connecting -> s.callId == callId || callId.isEmpty()
            else -> false
        }
        leaveCurrentRoom(roomId)
        stopMedia()
        if (matchesLive) {
            state = CallState.Ended(reason = reason)
            resetToIdleAfterDelay()
        }
    }

    /**
     * All four live states qualify, with the same blank-matches-any rule. Idle and Ended ignore
     * the timeout. A blank reason becomes "timeout".
     */
    fun onCallTimeout(callId: String, reason: String = "") {
        when (val s = state) {
            is CallState.Outgoing -> if (s.callId != callId && callId.isNotEmpty()) return
            is CallState.Incoming -> if (s.callId != callId && callId.isNotEmpty()) return
            is CallState.Connecting -> if (s.callId != callId && callId.isNotEmpty()) return
            is CallState.Active -> if (s.callId != callId && callId.isNotEmpty()) return
            else -> return
        }
        stopMedia()
        state = CallState.Ended(reason = reason.ifEmpty { "timeout" })
        resetToIdleAfterDelay()
    }

    /**
     * An invite whose cancel was already recorded is consumed from the map and suppressed, so a
     * later invite with the same callId is handled normally.
     */
    fun onCallInvite(callId: String, callerId: String, roomId: String, kind: String) {
        // If callId was recently cancelled (raced a prior cancel), suppress this invite entirely.
        if (recentlyCancelledCallIds.remove(callId) != null) {
            Log.w("CallVM", "onCallInvite: callId=$callId already cancelled (invite/cancel race), suppressing")
            onBusyInviteRejected?.invoke(callId, callerId, kind)
            return
        }

        // A repeat of the ringing callId is ignored; a different invite while ringing gets a busy
        // cancel. Every state except Idle and Incoming also answers busy, including Ended during
        // its 2 s reset delay.
        when (val current = state) {
            is CallState.Incoming -> {
                if (current.callId == callId) return  // already ringing for this exact call
                Log.w("CallVM", "onCallInvite: BUSY branch fired, current state=$current")
                _client?.cancelCall(callId, roomId, "busy")
                onBusyInviteRejected?.invoke(callId, callerId, kind)
            }
            is CallState.Idle -> {
                // Shortly after a connect, hold the invite briefly so a cancel
                // still on its way can suppress it.
                if (System.currentTimeMillis() - lastConnectedAt < INVITE_REPLAY_WINDOW_MS) {
                    // For example, with a client assigned at t=0 and an invite at t=1200 ms, the
                    // invite is held until about t=1500 ms. A cancel arriving in the meantime
                    // finds Idle and records the callId, and the delayed check then suppresses the
                    // invite. If the state left Idle during the hold, the invite is neither shown
                    // nor answered.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (recentlyCancelledCallIds.remove(callId) != null) {
                            Log.w("CallVM", "onCallInvite: callId=$callId cancelled during hold, suppressing")
                            onBusyInviteRejected?.invoke(callId, callerId, kind)
                        } else if (state is CallState.Idle) {
                            setupPlaybackEngine()
                            state = CallState.Incoming(callId, callerId, roomId, kind)
                        }
                    }, INVITE_HOLD_MS)
                    return
                }
                setupPlaybackEngine()
                state = CallState.Incoming(callId, callerId, roomId, kind)
            }
            else -> {
                Log.w("CallVM", "onCallInvite: BUSY branch fired, current state=$current")
                _client?.cancelCall(callId, roomId, "busy")
                onBusyInviteRejected?.invoke(callId, callerId, kind)
            }
        }
    }

    /**
     * An empty callId that matches no live state is dropped rather than recorded, because the map
     * is keyed by callId.
     */
    fun onCallCancelled(callId: String, reason: String) {
        if (tryCancelLiveState(callId, reason)) return

        // Race condition: cancelCall arrived before onCallInvite — no matching live state yet.
        // Wait briefly (but never indefinitely) for onCallInvite to land and populate state.
        if (callId.isEmpty()) return
        pruneRecentlyCancelledCallIds()
        recentlyCancelledCallIds[callId] = System.currentTimeMillis()
        scheduleCancelRetry(callId, reason, attempt = 0)
    }

    /**
     * Makes up to 6 checks 100 ms apart, about 600 ms in all. After that, the recorded callId in
     * recentlyCancelledCallIds still suppresses a late invite until pruning removes it.
     */
    private fun scheduleCancelRetry(callId: String, reason: String, attempt: Int) {
        if (attempt >= CANCEL_RETRY_MAX_ATTEMPTS) return

        Handler(Looper.getMainLooper()).postDelayed({
            if (!tryCancelLiveState(callId, reason)) {
                scheduleCancelRetry(callId, reason, attempt + 1)
            }
        }, CANCEL_RETRY_DELAY_MS)
    }

    /**
     * Attempts to cancel live state for callId. Returns true if state matched and cleanup ran,
     * false if no matching live state exists yet (deferred).
     */
    private fun tryCancelLiveState(callId: String, reason: String): Boolean {
        // A blank callId cancels whatever live call exists. Idle and Ended return false, which
        // sends onCallCancelled into recording and retrying.
        val roomId = when (val s = state) {
            is CallState.Outgoing -> if (s.callId == callId || callId.isEmpty()) s.roomId else return false
            is CallState.Incoming -> if (s.callId == callId || callId.isEmpty()) s.roomId else return false
            is CallState.Connecting -> if (s.callId == callId || callId.isEmpty()) s.roomId else return false
            is CallState.Active -> if (s.callId == callId || callId.isEmpty()) s.roomId else return false
            else -> return false  // no live state yet — caller should retry or wait
        }
        leaveCurrentRoom(roomId)
        stopMedia()
        state = CallState.Ended(reason = reason)
        resetToIdleAfterDelay()
        return true
    }

    // Only accept if roomId matches our current call (an empty roomId matches any),
    // so a stale failure from a prior call is ignored.
    fun onCallEscalationFailed(roomId: String, operation: String, reason: String) {
        // An empty roomId matches any live call. Every accepted failure shows the fixed reason
        // "connection_failed" whatever reason the client passed.
        when (val s = state) {
            is CallState.Outgoing -> if (s.roomId != roomId && roomId.isNotEmpty()) return
            is CallState.Incoming -> if (s.roomId != roomId && roomId.isNotEmpty()) return
            is CallState.Connecting -> if (s.roomId != roomId && roomId.isNotEmpty()) return
            is CallState.Active -> if (s.roomId != roomId && roomId.isNotEmpty()) return
            else -> return
        }
        Log.w("CallVM", "onCallEscalationFailed: roomId=$roomId operation=$operation reason=$reason")
        stopMedia()
        state = CallState.Ended(reason = "connection_failed")
        resetToIdleAfterDelay()
    }

    /**
     * Every place that sets Ended schedules this reset. Each pending reset acts only if the state
     * is still Ended, so overlapping resets only ever move Ended to Idle once.
     */
    private fun resetToIdleAfterDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (state is CallState.Ended) state = CallState.Idle
        }, 2000)
    }

    /**
     * Joined rooms are forgotten without calling leaveRoom. Media is stopped only for live states,
     * since Ended and Idle were already torn down.
     */
    fun cleanup() {
        if (state !is CallState.Ended && state !is CallState.Idle) {
            stopMedia()
        }
        joinedRoomIds.clear()
    }

    enum class LocalVideoMode {
        Front,
        Back,
        Off,
    }

    enum class SpeakerMode {
        QUIET,
        LOUD,
        MUTED;

        fun next(): SpeakerMode = when (this) {
            QUIET -> LOUD
            LOUD -> MUTED
            MUTED -> QUIET
        }

        val routesToSpeaker: Boolean get() = this == LOUD
    }

    /**
     * Cancel retries span 6 × 100 ms. The 300 ms invite hold applies only within 3000 ms of the
     * last client assignment.
     */
    companion object {
        private const val CANCEL_RETRY_DELAY_MS = 100L
        private const val CANCEL_RETRY_MAX_ATTEMPTS = 6
        private const val INVITE_HOLD_MS = 300L
        private const val INVITE_REPLAY_WINDOW_MS = 3000L
    }
}
