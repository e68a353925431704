/*
 * Keeps one VideoConfig in a private SharedPreferences file under five keys. save writes every
 * field in a single editor batch. load reads them back and gives null unless a complete,
 * positive-valued record is present.
 */
package com.torravik.sdk

import android.content.Context

/**
 * 持久化上次降级的视频质量配置。
 */
object VideoQualityMemory {

    private const val PREFS_NAME = "torravik_video_quality"
    private const val KEY_WIDTH = "degraded_width"
    private const val KEY_HEIGHT = "degraded_height"
    private const val KEY_FPS = "degraded_fps"
    private const val KEY_KEYFRAME_INTERVAL = "degraded_keyframe_interval"
    private const val KEY_BITRATE = "degraded_bitrate_bps"

    /**
     * 读取上次保存的质量配置，无记录或记录无效返回 null。
     */
    fun load(context: Context): VideoConfig? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The width key serves as the marker that a record was ever saved.
        if (!prefs.contains(KEY_WIDTH)) return null

        val w = prefs.getInt(KEY_WIDTH, 0)
        val h = prefs.getInt(KEY_HEIGHT, 0)
        val fps = prefs.getInt(KEY_FPS, 0)
        // The interval is stored as Float, so a Double read back may differ slightly from the
        // value that was saved.
        val kfInterval = prefs.getFloat(KEY_KEYFRAME_INTERVAL, 0f).toDouble()
        val bitrate = prefs.getInt(KEY_BITRATE, 0)
        // Any key missing alongside width falls back to 0 and is rejected here.
        if (w <= 0 || h <= 0 || fps <= 0 || bitrate <= 0 || kfInterval <= 0) return null

        return VideoConfig(w, h, fps, kfInterval, bitrate)
    }

    /**
     * 保存当前质量配置。
     */
    fun save(context: Context, config: VideoConfig) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() commits to disk asynchronously, but the in-memory preferences already hold the
        // new values for a later load.
        prefs.edit()
            .putInt(KEY_WIDTH, config.width)
            .putInt(KEY_HEIGHT, config.height)
            .putInt(KEY_FPS, config.fps)
            .putFloat(KEY_KEYFRAME_INTERVAL, config.keyframeIntervalSeconds.toFloat())
            .putInt(KEY_BITRATE, config.initialBitrateBps)
            .apply()
    }
}
