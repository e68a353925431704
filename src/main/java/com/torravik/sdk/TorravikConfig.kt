package com.torravik.sdk

/**
 * SDK 配置
 *
 * @param addr 服务器地址，格式 "IP:PORT"
 * @param token JWT token
 * @param mode 连接模式：ws（HTTP+WebSocket）/ tcp（原生 TCP）/ quic（原生 QUIC）
 * @param insecure 跳过 TLS 证书校验
 * @param downloadDir 文件下载保存目录（空 = 通知客户端）
 * @param autoDownload 是否自动下载文件
 * @param debug 调试模式
 */
data class TorravikConfig(
    val addr: String,
    val token: String,
    val mode: String = "ws",
    val insecure: Boolean = false,
    val downloadDir: String = "",
    val autoDownload: Boolean = true,
    val debug: Boolean = false,
    // Seq 状态恢复：host 持久化后在下次 connect 前回灌。格式：
    // - seedReceivedSeqsJson：`{"<senderID>": <lastSeenSeq>, ...}` 序列化的派生.received map
    // - seedReceivedCmdSeq：派生 ackCmdSeq
    // - seedReceivedFileSeq：派生 ackFileSeq
    // - seedSeenFileNotifsJson：`{"<fileID>": <ts>, ...}` per-file dedup cache
    // 全部字段留空 = 全新 device
    val seedReceivedSeqsJson: String = "{}",
    val seedReceivedCmdSeq: Long = 0L,
    val seedReceivedFileSeq: Long = 0L,
    val seedSeenFileNotifsJson: String = "{}",
    // Resync 每对话 cursor：host 持久化后预注入。
    // 格式 JSON `{"<peer_session_id>": "<last_seen_id>", ...}`。
    // 空 `{}` = 全新 device。
    val seedResyncCursorsJson: String = "{}"
)
