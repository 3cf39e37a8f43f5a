/*
 * Lists capture quality presets with maximum frame sizes, looked up by id.
 */
package io.github.belnenor.app.video

enum class CameraQuality(val id: String, val maxWidth: Int, val maxHeight: Int) {
    AUTO("auto", 1280, 720),
    SD("480p", 640, 480),
    HD("720p", 1280, 720),
    FHD("1080p", 1920, 1080);

    companion object {
        fun fromId(raw: String?): CameraQuality {
            val trimmed = raw?.trim()
            // Matching ignores case and surrounding spaces; no match, blank or null gives AUTO.
            return entries.firstOrNull { it.id.equals(trimmed, ignoreCase = true) } ?: AUTO
        }
    }
}
