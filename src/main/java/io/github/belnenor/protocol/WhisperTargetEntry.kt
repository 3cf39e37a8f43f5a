/*
 * One whisper target; targetId serves CLIENT and CHANNEL, the group fields serve GROUP.
 */
package io.github.belnenor.protocol

data class WhisperTargetEntry(
    val kind: WhisperEntryKind,
    val targetId: Int = 0,
    val label: String = "",
    val groupTarget: String? = null,
    val groupType: String? = null,
    val groupId: Long = 0L,
)
