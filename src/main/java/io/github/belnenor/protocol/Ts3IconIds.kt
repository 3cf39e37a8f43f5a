/*
 * Turns raw icon ids into unsigned 32-bit values and lists candidate remote file paths for icons
 * that can be downloaded.
 */
package io.github.belnenor.protocol

object Ts3IconIds {
    /**
     * Null or unparseable text yields 0.
     */
    fun normalize(raw: String?): Long = raw?.toLongOrNull()?.let(::normalize) ?: 0L

    /**
     * Keeps only the low 32 bits, so a signed -1 becomes 4294967295.
     */
    fun normalize(raw: Long): Long = raw and 0xFFFF_FFFFL

    fun isDownloadable(iconId: Long): Boolean = normalize(iconId) > 0L

    fun remotePath(iconId: Long): String = remotePaths(iconId).first()

    fun remotePaths(iconId: Long): List<String> {
        val normalized = normalize(iconId)
        // Zero means no icon, so no paths are offered.
        if (normalized == 0L) return emptyList()
        return listOf(
            "/icon_$normalized",
            "/icons/icon_$normalized",
            "/icons/$normalized",
            "icon_$normalized",
            "/icon_$normalized.png",
            "/icons/icon_$normalized.png",
        ).distinct()
    }
}
