/*
 * Shared base for the end-to-end tests. Its rules give each test a fresh RelayHarness and an empty
 * compose rule that binds to whatever activity launch starts. Before each test, the manifest's
 * providers are started as they would be in a new process, and the settings are pointed at the
 * relay. After each test, the view model disconnects, the activity is torn down, the process
 * lifecycle settles, and the database and the Firebase apps are dropped, so the next test's
 * singletons start empty. Every helper waits through await, which runs the main looper so that
 * work posted to the main thread is applied while polling, up to a ten-second limit.
 */
package org.torravik.e2e

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.torravik.MainActivity
import org.torravik.TorravikAppViewModel
import org.torravik.disconnect
import org.torravik.data.IdentitySessionStore
import org.torravik.data.SessionRefresher
import org.torravik.data.SettingsRepository
import org.torravik.data.TorravikDatabase
import org.torravik.stubs.RelayHarness

/**
 * The app from its start (MainActivity, as AppShellTest starts it) with the stand-in relay as the
 * server, driven through its screens' controls.
 */
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
abstract class AppJobs {
    @get:Rule val harness = RelayHarness()
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var activity: ActivityController<MainActivity>
    /**
     * The view model is looked up on every access, so it follows the activity that the latest
     * launch created. It cannot be used before launch, because activity is lateinit.
     */
    protected val vm get() = ViewModelProvider(activity.get())[TorravikAppViewModel::class.java]

    @Before
    fun startTheAppsProvidersAndPointTheAppAtTheRelay() {
        startTheManifestsProviders()
        SessionRefresher.forget()
        // FileProvider keeps its roots per authority for the process; each test has its own cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The self id is empty, so no account is signed in until a test saves a session of its
        // own.
        SettingsRepository(app).saveSettings(harness.relay.addr, "", "tcp", false, true, true)
    }

    @After
    fun close() {
        vm.disconnect(app, persistDedup = false)
        activity.pause().stop().destroy()
        // The process lifecycle stops 700 ms after its last activity has paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TorravikDatabase.destroyInstance()
        // Deleting the Firebase apps lets the next test's FirebaseInitProvider initialise again
        // for that test's new application.
        FirebaseApp.getApps(app).forEach(FirebaseApp::delete)
    }

    protected fun launch(intent: Intent? = null) {
        // setup() takes the activity through create, start, resume and visible, so its compose
        // content exists when this returns.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Starts the app with [username]'s stored session (a fresh sign-up) and waits for the connection. */
    protected fun launchSignedIn(username: String) = harness.signUp(username).also {
        // The session and the settings are written before launch, so the app finds a signed-in
        // account with auto-connect on as it starts. The sign-up result is returned to the caller.
        IdentitySessionStore(app).save(username, it.sessionId, it.refreshToken)
        SettingsRepository(app).saveSettings(harness.relay.addr, username, "tcp", false, true, true)
        launch()
        await("the connection") { vm.connected }
    }

    /** Stops the app's activity and waits until the process lifecycle has the app in the background. */
    protected fun sendTheAppToTheBackground() {
        activity.pause().stop()
        // The process lifecycle falls below STARTED only after its delay, which the looper idling
        // inside await moves forward.
        await("the app in the background") { !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
    }

    /** Runs the main looper, where the app applies what arrives, until [done] holds. */
    protected fun await(what: String, done: () -> Boolean) {
        // The limit is measured in wall-clock time, while the looper's own clock advances
        // separately inside the loop.
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            // idleFor moves the looper clock on by 50 ms and runs whatever falls due. The short
            // sleep gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches, so this gives false instead
     * of failing.
     */
    protected fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun awaitText(text: String) = await(text) { shown(text) }.also { println("  < shown: $text") }

    protected fun tap(text: String) {
        awaitText(text)
        println("  > tap: $text")
        // Only the first match in tree order is clicked, so a label that appears more than once
        // resolves to its earliest node.
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /** Clicks the node tagged [tag], scrolled into view where it sits in a scrolling column. */
    protected fun tapTag(tag: String) {
        await(tag) { compose.onAllNodesWithTagShown(tag) }
        println("  > tap: [$tag]")
        val node = compose.onNodeWithTag(tag)
        // performScrollTo fails for a node outside any scrolling container. Ignoring that failure
        // lets one helper serve both kinds of node.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** [v] and every view below it. */
    protected fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    protected fun type(tag: String, text: String) {
        await(tag) { compose.onAllNodesWithTagShown(tag) }
        println("  > type [$tag]: $text")
        // Replacing the text, rather than appending, lets a test type into the same field again
        // after a refusal.
        compose.onNodeWithTag(tag).performTextReplacement(text)
    }
}

/**
 * Starts the manifest's providers as the system does in a new process before the app's activity:
 * Firebase's, and androidx.startup's, which starts the process lifecycle (each test a new process
 * to it: its initializer runs again for this test's application).
 */
fun startTheManifestsProviders() {
    // Firebase's provider is started before androidx.startup's, matching the order used in a new
    // process.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "org.torravik.firebaseinitprovider")
    // Clearing the AppInitializer singleton makes its initializers run again for this test's
    // application instead of reusing the previous test's instance.
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "org.torravik.androidx-startup")
}

/**
 * Unlike tapTag, this does not wait: the tag must already be in the tree.
 */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithTagClick(tag: String) {
    onNodeWithTag(tag).performClick()
}

/**
 * True when at least one node carries the tag; a missing tag gives false rather than an error.
 */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagShown(tag: String) =
    onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
