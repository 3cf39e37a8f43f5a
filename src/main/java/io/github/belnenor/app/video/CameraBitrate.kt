package io.github.belnenor.app.video

/**
 * User-facing encoder bitrate level for outgoing camera / screen video.
 */
enum class CameraBitrate(val id: String) {
    AUTO("auto"),
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high"),
    ;

    companion object {
        fun fromId(raw: String?): CameraBitrate {
            val id = raw?.trim()
            // Null or unrecognised ids fall back to AUTO; matching trims and ignores case.
            return entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: AUTO
        }
    }
}
