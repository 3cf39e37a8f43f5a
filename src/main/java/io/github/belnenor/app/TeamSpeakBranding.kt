package io.github.belnenor.app

import io.github.belnenor.protocol.TeamSpeakServerFamily

/**
 * Version labels and UI design ids for the supported server families, and
 * detection of clients that report this app's version format.
 */
internal object TeamSpeakBranding {
    const val TS3_VERSION = "3.?.?"
    const val TS6_VERSION = "6.?.?"
    private const val MADE_BY = "made by Harborline"

    fun displayLabel(family: TeamSpeakServerFamily): String? = when (family) {
        TeamSpeakServerFamily.TS3 -> "$TS3_VERSION $MADE_BY"
        TeamSpeakServerFamily.TS6 -> "$TS6_VERSION $MADE_BY"
        TeamSpeakServerFamily.NONE -> null
    }

    fun uiDesignId(family: TeamSpeakServerFamily): String? = when (family) {
        TeamSpeakServerFamily.TS3 -> "ts3"
        TeamSpeakServerFamily.TS6 -> "ts6"
        TeamSpeakServerFamily.NONE -> null
    }

    /**
     * A version containing the made-by text counts on any platform, ignoring case.
     */
    fun isBrandedClient(version: String, platform: String = ""): Boolean {
        val normalized = version.trim()
        if (normalized.contains(MADE_BY, ignoreCase = true)) return true
        // A bare version prefix counts only when the platform is empty or "Android", ignoring
        // case.
        return (platform.isEmpty() || platform.equals("Android", ignoreCase = true)) &&
            (normalized.startsWith(TS3_VERSION) || normalized.startsWith(TS6_VERSION))
    }
}
