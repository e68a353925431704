package org.torravik

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import org.torravik.identity.PendingEmailChangeTokenStore
import org.torravik.identity.PendingRecoveryRedeemTokenStore
import org.torravik.identity.PendingRegistrationTokenStore
import org.torravik.identity.emailChangeConfirmationToken
import org.torravik.identity.recoveryRedeemConfirmationToken
import org.torravik.identity.registrationConfirmationToken
import org.torravik.push.IncomingCallWatchService
import org.torravik.push.PendingPushCall
import org.torravik.push.PushChannels
import org.torravik.share.SharePayload
import org.torravik.ui.AppTheme
import org.torravik.ui.TorravikTheme
import org.torravik.ui.dismissKeyboardOnTap
import org.torravik.util.AppPermissions
import org.torravik.util.IncomingCallNotifier

class MainActivity : ComponentActivity() {
    // Registration confirmation token from a link, held as compose state
    // so onNewIntent can update it while the app is running.
    private var registrationToken by mutableStateOf<String?>(null)

    /** Incoming call from a push intent, if any. */
    private var pushCall by mutableStateOf<PendingPushCall.Call?>(null)

    /**
     * Same link-then-stored handling as registrationToken.
     */
    private var emailChangeToken by mutableStateOf<String?>(null)
    private var recoveryRedeemToken by mutableStateOf<String?>(null)

    // An external "share" payload, if this launch Intent was one. Null on
    // a normal launch. Passed straight into TorravikApp.
    private var sharePayload by mutableStateOf<SharePayload?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before setContent so the first composition already sees the theme.
        AppTheme.load(this)

        // Create the notification channels before anything can post.
        PushChannels.ensureCreated(this)
        // Take confirmation tokens from the launch link and persist them;
        // without one, fall back to the persisted token.
        val pendingStore = PendingRegistrationTokenStore(this)
        // intent.data is null on a normal launch, and then the stored token is used.
        val fresh = registrationConfirmationToken(intent.data)
        // A link token overwrites the stored one; the stored copy outlives a process restart.
        if (fresh != null) pendingStore.save(fresh)
        registrationToken = fresh ?: pendingStore.load()
        val pendingEmailStore = PendingEmailChangeTokenStore(this)
        val freshEmailToken = emailChangeConfirmationToken(intent.data)
        if (freshEmailToken != null) pendingEmailStore.save(freshEmailToken)
        emailChangeToken = freshEmailToken ?: pendingEmailStore.load()
        val pendingRecoveryStore = PendingRecoveryRedeemTokenStore(this)
        val freshRecoveryToken = recoveryRedeemConfirmationToken(intent.data)
        if (freshRecoveryToken != null) pendingRecoveryStore.save(freshRecoveryToken)
        recoveryRedeemToken = freshRecoveryToken ?: pendingRecoveryStore.load()

        // Covers a cold start from a call notification; onNewIntent covers a running activity.
        acceptCallIntent(intent)
        sharePayload = SharePayload.fromIntent(intent)

        // Keep the screen on while the activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Draw edge-to-edge with transparent system bar scrims.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                lightScrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.auto(
                lightScrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )
        // Dark system bar icons.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        setContent {
            TorravikTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .dismissKeyboardOnTap(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Keyed on the activity, so TorravikApp gets the same callback instance on every
                    // recomposition.
                    val dismissShare = remember(this@MainActivity) {
                        { sharePayload = null }
                    }
                    TorravikApp(
                        registrationToken = registrationToken,
                        emailChangeToken = emailChangeToken,
                        recoveryRedeemToken = recoveryRedeemToken,
                        pushCall = pushCall,
                        share = sharePayload,
                        onShareDone = dismissShare,
                    )
                }
            }
        }
    }

    // A new intent replaces the confirmation tokens; tokens it carries
    // are persisted.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of `intent` return this intent rather than the launch one.
        setIntent(intent)
        // Unlike onCreate there is no fallback to the stored token here, so an intent without a
        // link sets the state to null while the stored token is left as it was.
        registrationToken = registrationConfirmationToken(intent.data)
        registrationToken?.let { PendingRegistrationTokenStore(this).save(it) }
        emailChangeToken = emailChangeConfirmationToken(intent.data)
        emailChangeToken?.let { PendingEmailChangeTokenStore(this).save(it) }
        recoveryRedeemToken = recoveryRedeemConfirmationToken(intent.data)
        recoveryRedeemToken?.let { PendingRecoveryRedeemTokenStore(this).save(it) }
        acceptCallIntent(intent)
        // Ignore anything without a share payload so an unrelated
        // re-activation can't blank the current one.
        SharePayload.fromIntent(intent)?.let { sharePayload = it }
    }

    // Offer the full-screen call settings once, after the runtime
    // permissions are granted.
    override fun onResume() {
        super.onResume()
        askForFullScreenCallsOnce()
    }

    /** Takes a call from a push intent. Decline dismisses the notification
     *  and moves the task to the back; otherwise the activity shows above
     *  the lock screen and the call is handed to the UI. */
    private fun acceptCallIntent(intent: Intent) {
        val call = PendingPushCall.fromIntent(intent) ?: return
        // An answered call still falls through to the lock-screen flags and is handed to the UI
        // below.
        if (call.action == PendingPushCall.ACTION_ANSWER) {
            // Answering ends the incoming-call watch.
            IncomingCallWatchService.stop(this)
        }
        // Recorded before the decline branch, so a declined call is stored too, even though the UI
        // never receives it.
        PendingPushCall.set(call)
        if (call.action == PendingPushCall.ACTION_DECLINE) {
            IncomingCallNotifier.dismiss(this)
            // With `true`, the task moves back even when this activity is not its root.
            moveTaskToBack(true)
            return
        }
        // Both flags stay set for the rest of this activity's life; nothing here resets them after
        // the call.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        pushCall = call
    }

    private fun askForFullScreenCallsOnce() {
        // Ask only when full-screen intents are unavailable and no runtime
        // permission is still missing.
        if (IncomingCallNotifier.canUseFullScreen(this)) return
        // Any missing runtime permission defers this prompt to a later onResume instead of using
        // up the one-time flag.
        if (AppPermissions.missing(this).isNotEmpty()) return
        val prefs = getSharedPreferences("torravik_prompts", Context.MODE_PRIVATE)
        if (prefs.getBoolean("full_screen_calls_asked", false)) return
        // The flag is written before the dialog appears, so dismissing it, leaving for settings
        // (which triggers onResume again), or the process dying cannot bring the prompt back.
        prefs.edit().putBoolean("full_screen_calls_asked", true).apply()
        AlertDialog.Builder(this)
            .setTitle("Show incoming calls full screen")
            .setMessage(
                "Allow Torravik to show incoming calls over the lock screen. " +
                    "Without it, calls appear only as a banner."
            )
            .setPositiveButton("Open settings") { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                        .setData(Uri.parse("package:$packageName"))
                )
            }
            .setNegativeButton("Not now", null)
            .show()
    }
}
