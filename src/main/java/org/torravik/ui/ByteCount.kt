package org.torravik.ui

import java.text.DecimalFormat
import kotlin.math.max
import kotlin.math.roundToLong

/** Decimal (10^3-based) byte formatter: 0 or less -> "Zero KB",
 *  below 1 MB a whole "<N> KB" (at least 1), then up to one decimal
 *  "<N> MB", then up to two decimals "<N> GB". */
fun formatByteCount(bytes: Long): String {
    if (bytes <= 0) return "Zero KB"
    return when {
        bytes < 1_000_000L -> {
            val kb = bytes / 1000.0
            val rounded = if (bytes < 1000L) {
                // Below 1000 bytes the value rounds up, so 1 byte shows "1 KB".
                Math.ceil(kb).toLong()
            } else {
                // Rounds half up: 1499 gives 1 KB and 1500 gives 2 KB. 999_999 gives "1000 KB",
                // not MB.
                kb.roundToLong()
            }
            "${max(1L, rounded)} KB"
        }

        // 1_500_000 gives "1.5 MB" and 2_000_000 gives "2 MB".
        bytes < 1_000_000_000L -> "${DecimalFormat("0.#").format(bytes / 1_000_000.0)} MB"
        else -> "${DecimalFormat("0.##").format(bytes / 1_000_000_000.0)} GB"
    }
}
