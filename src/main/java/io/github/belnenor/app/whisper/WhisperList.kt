package io.github.belnenor.app.whisper

import io.github.belnenor.protocol.WhisperTargetEntry
import io.github.belnenor.protocol.WhisperTargetSpec
import java.util.UUID

/**
 * A user-owned whisper list: a named, ordered set of whisper targets.
 *
 * [toSpec] flattens the entries into a [WhisperTargetSpec].
 */
data class WhisperList(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val entries: List<WhisperTargetEntry> = emptyList(),
) {
    /** Builds the target spec from the entries, keeping their order. */
    fun toSpec(): WhisperTargetSpec = WhisperTargetSpec(entries)
}
