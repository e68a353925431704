/*
 * Holds a snapshot of one file transfer's progress and turns it into display strings for the
 * percentage and the done/total byte counts.
 */
package org.torravik.ui.chats

import org.torravik.ui.formatByteCount

/**
 * 文件传输进度数据类
 */
data class FileProgressData(
    /** 文件 ID */
    val fileId: String,
    /** 文件名 */
    val name: String,
    /** 文件总大小 */
    val size: Long,
    /** 传输方向 */
    val direction: String,
    /** 进度 0.0~1.0 */
    val progress: Float,
    /** 已传输字节数 */
    val done: Long,
    /** 总字节数 */
    val total: Long,
    /** 传输速度 */
    val speed: String,
) {
    /** 获取格式化的进度百分比字符串 */
    fun getProgressPercent(): String {
        // The check is on total, not on progress. A progress of 0.456 truncates to "45%", and a
        // total of zero or less shows "--%".
        return if (total > 0) {
            "${(progress * 100).toInt()}%"
        } else "--%"
    }

    /** 获取已传输/总大小 */
    fun getDoneTotalStr(): String {
        return "${formatBytes(done)} / ${formatBytes(total)}"
    }

    companion object {
        /**
         * Delegates to the shared byte formatter, so both sides of the done/total string use the
         * same format.
         */
        private fun formatBytes(bytes: Long): String {
            return formatByteCount(bytes)
        }
    }
}
