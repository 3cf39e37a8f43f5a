/*
 * Persists update-check timing, the dismissed and what's-new versions, and tutorial and
 * welcome-gate completion flags in one private SharedPreferences file. Writes use apply(), so they
 * return before reaching disk. Unset keys read as 0, an empty string or false.
 */
package io.github.belnenor.app.update

import android.content.Context
import android.content.SharedPreferences

/** Small persistent store for update cadence and per-version prompt dismissal. */
class AppUpdateStore(context: Context) {
    /**
     * applicationContext keeps the store from holding an Activity for its whole lifetime.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("gts_app_updates", Context.MODE_PRIVATE)

    fun lastCheckMs(): Long = prefs.getLong(KEY_LAST_CHECK, 0L)

    fun markChecked() {
        prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    /**
     * Yields an empty string rather than null when nothing was dismissed.
     */
    fun dismissedVersion(): String = prefs.getString(KEY_DISMISSED, "") ?: ""

    fun dismiss(version: String) {
        prefs.edit().putString(KEY_DISMISSED, version).apply()
    }

    /**
     * A stored 0 means never checked, so this returns true. Otherwise, with the default, last =
     * 1_000 and now = 21_601_000 differ by exactly 21_600_000, so this returns true.
     */
    fun shouldAutoCheck(intervalMs: Long = AUTO_CHECK_INTERVAL_MS): Boolean {
        val last = lastCheckMs()
        if (last <= 0L) return true
        return System.currentTimeMillis() - last >= intervalMs
    }

    fun lastShownWhatsNewVersion(): String =
        prefs.getString(KEY_WHATS_NEW, "") ?: ""

    fun markWhatsNewShown(version: String) =
        prefs.edit().putString(KEY_WHATS_NEW, version).apply()

    fun isTutorialCompleted(): Boolean = prefs.getBoolean(KEY_TUTORIAL, false)

    fun markTutorialCompleted() =
        prefs.edit().putBoolean(KEY_TUTORIAL, true).apply()

    fun isWelcomeGateCompleted(): Boolean = prefs.getBoolean(KEY_WELCOME_GATE, false)

    fun markWelcomeGateCompleted() =
        prefs.edit().putBoolean(KEY_WELCOME_GATE, true).apply()

    companion object {
        // 6 h × 60 min × 60 s × 1000 ms = 21,600,000; the trailing L makes it a Long.
        const val AUTO_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
        private const val KEY_LAST_CHECK = "last_check_ms"
        private const val KEY_DISMISSED = "dismissed_version"
        private const val KEY_WHATS_NEW = "whats_new_version"
        private const val KEY_TUTORIAL = "tutorial_completed"
        private const val KEY_WELCOME_GATE = "welcome_gate_completed"
    }
}
