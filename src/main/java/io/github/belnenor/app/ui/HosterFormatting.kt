/*
 * Turns nullable server timing values into short display strings. Uptime in seconds becomes days,
 * hours and minutes. A restart deadline in epoch milliseconds becomes a countdown from nowMs.
 * Missing or negative uptime gives an em dash, while a missing or past deadline gives null.
 */
package io.github.belnenor.app.ui

import java.util.Locale
import java.util.concurrent.TimeUnit

/** Human-readable uptime; em dash when unknown. */
fun formatUptimeSeconds(seconds: Long?): String {
    val total = seconds?.takeIf { it >= 0 } ?: return "—"
    // For 93,784 s this gives 1 d, 2 h, 3 m and then "1d 2h 3m". Seconds are dropped, and leading
    // zero units are left out.
    val d = total / 86400
    val h = (total % 86400) / 3600
    val m = (total % 3600) / 60
    return when {
        d > 0 -> "${d}d ${h}h ${m}m"
        h > 0 -> "${h}h ${m}m"
        else -> "${m}m"
    }
}

/**
 * Remaining time until a known epoch deadline, or null when unknown/elapsed.
 */
fun formatRestartCountdown(
    restartAtEpochMs: Long?,
    nowMs: Long = System.currentTimeMillis()
): String? {
    val at = restartAtEpochMs ?: return null
    val remaining = at - nowMs
    // A deadline of exactly now also counts as elapsed.
    if (remaining <= 0L) return null
    // Truncates, so 1,500 ms left shows as "0:01".
    val totalSec = TimeUnit.MILLISECONDS.toSeconds(remaining)
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
    else String.format(Locale.getDefault(), "%d:%02d", m, s)
}
