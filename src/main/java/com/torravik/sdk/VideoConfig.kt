/*
 * Describes one video encoding setting and a fixed quality ladder of six tiers, from 1920×1080
 * down to 352×288. steppedDown picks the next lower tier by pixel count. Below the lowest tier it
 * halves the bitrate instead, never going under 50 kbps, and finally returns null.
 */
package com.torravik.sdk

// ── Video configuration ──────────────────────────────────────────

/**
 * 视频编码配置。
 *
 * 质量阶梯从 1920×1080 到 352×288。
 */
data class VideoConfig(
    val width: Int,
    val height: Int,
    val fps: Int,
    val keyframeIntervalSeconds: Double,
    val initialBitrateBps: Int
) {
    companion object {
        /** 质量阶梯，从高到低。 */
        val QUALITY_LADDER = listOf(
            VideoConfig(1920, 1080, fps = 20, keyframeIntervalSeconds = 2.0, initialBitrateBps = 1_500_000),
            VideoConfig(1280, 720, fps = 20, keyframeIntervalSeconds = 2.0, initialBitrateBps = 800_000),
            VideoConfig(960, 540, fps = 15, keyframeIntervalSeconds = 2.0, initialBitrateBps = 500_000),
            VideoConfig(640, 480, fps = 15, keyframeIntervalSeconds = 2.0, initialBitrateBps = 300_000),
            VideoConfig(480, 360, fps = 15, keyframeIntervalSeconds = 2.0, initialBitrateBps = 200_000),
            VideoConfig(352, 288, fps = 10, keyframeIntervalSeconds = 2.0, initialBitrateBps = 100_000),
        )

        /** 最大分辨率上限（1080p） */
        const val MAX_WIDTH = 1920
        const val MAX_HEIGHT = 1080

        /** 默认配置（640×480，20 fps，400 kbps）。 */
        val DEFAULT = VideoConfig(640, 480, fps = 20, keyframeIntervalSeconds = 2.0, initialBitrateBps = 400_000)
    }

    /**
     * 阶梯降级：返回下一档质量配置，若已到底则返回 null。
     *
     * 降级策略：
     * 1. 按像素数从高到低排列 QUALITY_LADDER，找到第一个不高于当前分辨率的档位，返回其下一档
     * 2. 若没有更低的档位，尝试将码率减半（不低于 50 kbps）
     * 3. 若码率已不高于 50 kbps，返回 null
     */
    fun steppedDown(): VideoConfig? {
        val curPixels = width.toLong() * height

        // Pixel counts are computed as Long so the products cannot overflow Int. Sorting on each
        // call means the result does not depend on the order the ladder is declared in.
        val sorted = QUALITY_LADDER.sortedByDescending { it.width.toLong() * it.height }
        // This is -1 only when the current resolution has fewer pixels than 352×288. For example,
        // 1280×720 (921600 pixels) matches index 1, and 960×540 is returned. DEFAULT (640×480)
        // matches the 640×480 tier, so it steps to 480×360.
        val curIdx = sorted.indexOfFirst { it.width.toLong() * it.height <= curPixels }

        if (curIdx >= 0 && curIdx + 1 < sorted.size) {
            // The ladder entry replaces fps, keyframe interval and bitrate as a whole, not just
            // the resolution.
            return sorted[curIdx + 1]
        }

        // 已到最低档：尝试降低码率
        if (initialBitrateBps > 50_000) {
            // For example, 100_000 becomes 50_000, and the next call then returns null. 80_000
            // becomes 50_000, because half of it would fall below the floor.
            val newBitrate = maxOf(50_000, initialBitrateBps / 2)
            return copy(initialBitrateBps = newBitrate)
        }
        return null
    }
}
