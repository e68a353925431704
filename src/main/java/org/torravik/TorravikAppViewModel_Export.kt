package org.torravik

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Build the log text + device/version header and write it to the app cache, returning the file (or null).
private fun TorravikAppViewModel.writeLogExportFile(context: Context): File? {
    // Timestamp without colons, also used in the filename
    val ts = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US)
        .format(Date())
    val sb = StringBuilder()
    // Device and version info at the top
    sb.appendLine("=== Torravik Activity/Debug Log Export ===")
    sb.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
    sb.appendLine("OS: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
    // SUPPORTED_ABIS lists the preferred ABI first. "unknown" covers an empty array.
    sb.appendLine("CPU: ${Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"}")
    sb.appendLine("Exported at: $ts")
    sb.appendLine("App version: ${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})")
    sb.appendLine("Commit: ${BuildConfig.GIT_COMMIT_HASH}")
    sb.appendLine("Built: ${BuildConfig.BUILD_DATE}")
    sb.appendLine("---")
    sb.appendLine()
    sb.appendLine("--- [Activity] ---")
    // An empty section still gets a placeholder line, so it reads as empty rather than missing.
    if (logLines.isEmpty()) sb.appendLine("(no activity logs)")
    else logLines.forEach { sb.appendLine(it) }
    sb.appendLine()
    sb.appendLine("--- [Debug] ---")
    if (debugLogLines.isEmpty()) sb.appendLine("(no debug logs — enable Debug Mode to see debug output here)")
    else debugLogLines.forEach { sb.appendLine(it) }

    val content = sb.toString()
    // A write failure is logged and gives null, which both callers pass on.
    return try {
        // The name has one-second resolution, so two exports in the same second write the same
        // file and the later one replaces it.
        File(context.cacheDir, "torravik-logs-${ts}.log").apply { writeText(content) }
    } catch (e: Exception) {
        log("✗ failed to export logs: ${e.message}")
        null
    }
}

// Write the assembled log text to the app cache and return a shareable content Uri (via FileProvider). null on failure.
internal fun TorravikAppViewModel.prepareLogExport(context: Context): Uri? {
    val file = writeLogExportFile(context) ?: return null
    // getUriForFile throws unless this authority and the cache directory are configured for the
    // app's FileProvider.
    return FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file)
}

/**
 * Write the assembled log text to the app cache and return its **absolute path** (not a Uri).
 * null on failure.
 */
internal fun TorravikAppViewModel.prepareLogExportForUpload(context: Context): String? {
    val file = writeLogExportFile(context) ?: return null
    return file.absolutePath
}
