/*
 * Holds an ordered list of whisper entries and renders them as one comma-separated display label.
 */
package io.github.belnenor.protocol

/**
 * Whisper list model for voice targets.
 */
data class WhisperTargetSpec(
    val entries: List<WhisperTargetEntry> = emptyList(),
) {
    val isEmpty: Boolean get() = entries.isEmpty()

    fun displayLabel(): String {
        val parts = entries.map { e ->
            e.label.trim().ifBlank {
                when (e.kind) {
                    WhisperEntryKind.CLIENT -> "Client ${e.targetId}"
                    WhisperEntryKind.CHANNEL -> "Channel ${e.targetId}"
                    WhisperEntryKind.SERVER -> "Server"
                    WhisperEntryKind.GROUP -> e.groupTarget ?: "Group"
                }
            }
        }
        // An empty list, or one whose parts are all blank, shows this default.
        return parts.joinToString(", ").ifBlank { "Whisper list" }
    }
}
