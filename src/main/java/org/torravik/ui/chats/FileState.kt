package org.torravik.ui.chats

/**
 * 文件传输状态枚举
 */
enum class FileState {
    /** 空闲/未开始 */
    Idle,
    /** 下载中 */
    Downloading,
    /** 上传中 */
    Uploading,
    /** 已上传 */
    Uploaded,
    /** 完成 */
    Done,
    /** 已过期 */
    Expired,
}
