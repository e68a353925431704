package org.torravik.ui

import android.app.UiModeManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** User-chosen light/dark appearance, persisted in SharedPreferences and
 *  applied through UiModeManager's application night mode. */
enum class AppTheme(val title: String, val nightMode: Int) {
    SYSTEM("System", UiModeManager.MODE_NIGHT_AUTO),
    LIGHT("Light", UiModeManager.MODE_NIGHT_NO),
    DARK("Dark", UiModeManager.MODE_NIGHT_YES);

    companion object {
        private const val PREFS = "torravik_appearance"
        private const val KEY = "appTheme"

        // Compose-observed current choice.
        var current: AppTheme by mutableStateOf(SYSTEM)
            /**
             * Only load and set assign it.
             */
            private set

        /** Read the persisted choice and re-apply it when the system's
         *  night mode differs from it. */
        fun load(context: Context) {
            val name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
            // Entries are matched by enum name. A missing or unknown stored value falls back to
            // SYSTEM, so renaming an entry resets saved choices.
            current = entries.find { it.name == name } ?: SYSTEM
            val modes = context.getSystemService(UiModeManager::class.java)
            // Reapplies only when UiModeManager reports a different mode. Note that set also
            // writes the unchanged preference back.
            if (modes.nightMode != current.nightMode) set(context, current)
        }

        /** Persist, update Compose-observed state, and apply to the
         *  whole app. */
        fun set(context: Context, theme: AppTheme) {
            // Stored as the enum name, which load matches exactly. apply() writes asynchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, theme.name)
                .apply()
            current = theme
            context.getSystemService(UiModeManager::class.java)
                .setApplicationNightMode(theme.nightMode)
        }
    }
}
