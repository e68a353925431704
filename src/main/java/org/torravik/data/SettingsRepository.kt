package org.torravik.data

import android.content.Context
import android.content.SharedPreferences
import org.torravik.profile.ProfileInput
import org.torravik.util.NotificationSoundEvent

class SettingsRepository(private val context: Context) {
    /**
     * A private preferences file. Every key below lives in this one file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveSettings(addr: String, selfId: String, transport: String, skipTls: Boolean, autoConnect: Boolean, saveSettings: Boolean) {
        // All six keys go in one edit. apply() writes them to disk asynchronously.
        prefs.edit().apply {
            putString(KEY_ADDR, addr)
            putString(KEY_SELF_ID, selfId)
            putString(KEY_TRANSPORT, transport)
            putBoolean(KEY_SKIP_TLS, skipTls)
            putBoolean(KEY_AUTO_CONNECT, autoConnect)
            putBoolean(KEY_SAVE_SETTINGS, saveSettings)
            apply()
        }
    }

    fun loadSettings(): Settings {
        // Absent keys fall back to these defaults, so a fresh install connects to torravik.org with
        // auto transport.
        return Settings(
            addr = prefs.getString(KEY_ADDR, "torravik.org") ?: "torravik.org",
            selfId = prefs.getString(KEY_SELF_ID, "") ?: "",
            transport = prefs.getString(KEY_TRANSPORT, "auto") ?: "auto",
            skipTls = prefs.getBoolean(KEY_SKIP_TLS, false),
            autoConnect = prefs.getBoolean(KEY_AUTO_CONNECT, true),
            saveSettings = prefs.getBoolean(KEY_SAVE_SETTINGS, true),
            hasEverConnected = prefs.getBoolean(KEY_HAS_EVER_CONNECTED, false)
        )
    }

    fun shouldSaveSettings(): Boolean {
        // Returns false when the key was never written.
        return prefs.getBoolean(KEY_SAVE_SETTINGS, false)
    }

    fun resetSettings() {
        // Removes every key in this file, including hasEverConnected, vibration, sound and
        // reaction choices.
        prefs.edit().clear().apply()
    }

    fun hasEverConnected(): Boolean {
        return prefs.getBoolean(KEY_HAS_EVER_CONNECTED, false)
    }

    fun markConnected() {
        prefs.edit().putBoolean(KEY_HAS_EVER_CONNECTED, true).apply()
    }

    fun isSoundEnabled(): Boolean {
        return prefs.getBoolean(KEY_SOUND_ENABLED, true)
    }

    /** Per-event vibration toggle. Defaults to `true` for all events (matches sound default). */
    fun isVibrationEnabled(event: NotificationSoundEvent): Boolean =
        prefs.getBoolean(KEY_VIBRATION_ENABLED_PREFIX + event.name, true)

    fun setVibrationEnabled(event: NotificationSoundEvent, enabled: Boolean) {
        // The key is the prefix plus the enum name, e.g. vibration_enabled_ plus event.name.
        // Renaming an enum entry orphans its stored value.
        prefs.edit().putBoolean(KEY_VIBRATION_ENABLED_PREFIX + event.name, enabled).apply()
    }

    /** Reports the aggregated [VibrationMasterState] across all notification events. */
    fun vibrationMasterState(): VibrationMasterState =
        aggregateVibrationState(NotificationSoundEvent.entries.map(::isVibrationEnabled))

    /** Writes the same enabled flag to all per-event vibration keys. */
    fun setVibrationEnabledForAllEvents(enabled: Boolean) {
        // Each event is written through its own edit and apply.
        NotificationSoundEvent.entries.forEach { setVibrationEnabled(it, enabled) }
    }

    /**
     * Default reaction emoji. Falls back to the first quick reaction when no valid
     * single emoji is stored.
     */
    var defaultReaction: String
        get() {
            val stored = prefs.getString(KEY_DEFAULT_REACTION, null)
            // A stored value that singleEmoji maps to null is ignored, and QUICK[0] is returned
            // instead.
            return stored
                ?.let { ProfileInput.singleEmoji(it) }
                ?: MessageReactions.QUICK[0]
        }
        set(emoji) {
            // Stored as given. It is checked only when read back.
            prefs.edit().putString(KEY_DEFAULT_REACTION, emoji).apply()
        }

    /** Отправлять ли отметки о прочтении. По умолчанию `true`. */
    var isReadReceiptsEnabled: Boolean
        get() = prefs.getBoolean(KEY_READ_RECEIPTS, true)
        set(enabled) {
            prefs.edit().putBoolean(KEY_READ_RECEIPTS, enabled).apply()
        }

    /**
     * Включены ли звуки уведомлений
     */
    fun setSoundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply()
    }

    fun notificationVolume(): Float =
        prefs.getFloat(KEY_NOTIFICATION_VOLUME, 0.8f)

    fun setNotificationVolume(volume: Float) {
        prefs.edit().putFloat(KEY_NOTIFICATION_VOLUME, volume).apply()
    }

    /**
     * Возвращает сохранённый выбор звука для конкретного события уведомлений.
     * Если выбор не сохранён, возвращает пресет по умолчанию для этого события.
     */
    fun soundChoice(event: NotificationSoundEvent): String =
        prefs.getString(KEY_SOUND_CHOICE_PREFIX + event.name, null) ?: event.defaultPresetId

    fun setSoundChoice(event: NotificationSoundEvent, value: String) {
        prefs.edit().putString(KEY_SOUND_CHOICE_PREFIX + event.name, value).apply()
    }

    companion object {
        private const val PREFS_NAME = "torravik_settings"
        private const val KEY_ADDR = "addr"
        private const val KEY_SELF_ID = "self_id"
        private const val KEY_TRANSPORT = "transport"
        private const val KEY_SKIP_TLS = "skip_tls"
        private const val KEY_AUTO_CONNECT = "auto_connect"
        private const val KEY_SAVE_SETTINGS = "save_settings"
        private const val KEY_HAS_EVER_CONNECTED = "has_ever_connected"
        private const val KEY_DEFAULT_REACTION = "default_reaction"
        private const val KEY_READ_RECEIPTS = "read_receipts"
        private const val KEY_SOUND_ENABLED = "notifications_sound_enabled"
        private const val KEY_VIBRATION_ENABLED_PREFIX = "vibration_enabled_"
        private const val KEY_NOTIFICATION_VOLUME = "notification_volume"
        private const val KEY_SOUND_CHOICE_PREFIX = "sound_choice_"

        /**
         * Collapses the per-event `vibration_enabled_<EVENT>` booleans into a master state for Settings.
         *
         * Rules:
         *  - all true (or no events) → ON
         *  - all false → OFF
         *  - mixed → PARTIAL
         */
        fun aggregateVibrationState(perEventValues: List<Boolean>): VibrationMasterState = when {
            // The empty list satisfies both all and none. Checking all first makes it ON rather
            // than OFF.
            perEventValues.all { it } -> VibrationMasterState.ON
            perEventValues.none { it } -> VibrationMasterState.OFF
            else -> VibrationMasterState.PARTIAL
        }
    }
}
