/*
 * Helper extensions on the view model for timestamped logging, size and speed formatting, copying
 * picked content into the cache directory, and opening a stored file in another app. copyToCache
 * gets its name from getFileNameFromUri, and computeSpeed keeps one (bytes, time) sample per file
 * ID in _speedTracking between calls.
 */
package org.torravik

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.torravik.ui.formatByteCount

// ─────────────────────────────────────────────────────────────
// Utilities
// ─────────────────────────────────────────────────────────────
fun TorravikAppViewModel.ts(): String {
    val sdf = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
    return sdf.format(java.util.Date())
}

fun TorravikAppViewModel.log(msg: String) {
    val time = ts()
    // The timestamp is taken on the calling thread before the launch, so it reflects when log was
    // called; logLines itself is only appended to on Main.
    viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) { logLines.add("[$time] $msg") }
}

fun TorravikAppViewModel.formatSize(bytes: Long): String {
    return org.torravik.ui.formatByteCount(bytes)
}

/**
 * Copies [uri] content to the app cache directory and returns the absolute path, or null on error.
 */
fun TorravikAppViewModel.copyToCache(uri: android.net.Uri, ctx: android.content.Context): String? {
    // Taking File(it).name keeps just the last path component, so a display name such as "a/b.txt"
    // becomes "b.txt" inside cacheDir; an empty name, "." or ".." becomes "file".
    val name = getFileNameFromUri(uri, ctx)
        ?.let { java.io.File(it).name }
        ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
        ?: "file"
    val dst  = java.io.File(ctx.cacheDir, name)
    return try {
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            dst.outputStream().use { out -> input.copyTo(out) }
        }
        dst.absolutePath
    } catch (e: Exception) {
        log("✗ cannot read $name: ${e.message}")
        null
    }
}

fun TorravikAppViewModel.getFileNameFromUri(uri: android.net.Uri, ctx: android.content.Context): String? {
    return try {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            // When the display-name column is absent, the cursor is empty, or the query throws,
            // the URI's last path segment is used instead.
            if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else uri.lastPathSegment
        }
    } catch (e: Exception) { uri.lastPathSegment }
}

fun TorravikAppViewModel.openFile(path: String, ctx: android.content.Context) {
    val file = java.io.File(path)
    if (!file.exists()) return
    val uri = androidx.core.content.FileProvider.getUriForFile(
        ctx, "${ctx.packageName}.fileprovider", file
    )
    val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        // The read grant lets the chosen app open the content URI without file access of its own.
        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        ctx.startActivity(android.content.Intent.createChooser(intent, "Open with"))
    } catch (e: Exception) {
        log("cannot open file: ${e.message}")
    }
}

fun TorravikAppViewModel.computeSpeed(fileId: String, done: Long): String {
    val now = System.currentTimeMillis()
    val prev = _speedTracking[fileId]
    // The first sample for a file gives "" because there is no earlier sample to compare against.
    val text = if (prev != null && prev.second > 0) {
        val elapsedS = (now - prev.second) / 1000.0
        // Samples under 100 ms apart give "". For example, 1,048,576 more bytes over 2.0 s gives
        // 524,288 B/s, which is passed to formatByteCount with "/s" appended.
        if (elapsedS > 0.1) {
            val deltaBytes = done - prev.first
            if (deltaBytes > 0) {
                val bps = deltaBytes / elapsedS
                formatBytesPerSec(bps)
            } else "0 B/s"
        } else ""
    } else ""
    // This runs on every call, including the "" cases, so the next rate covers only the time since
    // this call.
    _speedTracking[fileId] = done to now
    return text
}

private fun formatBytesPerSec(bytesPerSec: Double): String {
    return formatByteCount(bytesPerSec.toLong()) + "/s"
}
