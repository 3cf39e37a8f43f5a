/*
 * Turns a WhisperTargetSpec into a ts3j voice whisper target, or null when nothing usable results.
 * A lone entry maps straight from its kind. Several entries collapse into one multiple target
 * holding positive client and channel ids, falling back to a group entry only when there are none.
 * buildGroup parses the enum names held as strings.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.enums.GroupWhisperTarget
import com.github.manevolent.ts3j.enums.GroupWhisperType
import com.github.manevolent.ts3j.protocol.packet.PacketBody1VoiceWhisper

/**
 * Maps whisper target models to packet wrappers.
 */
object WhisperTargetBuilder {

    fun build(spec: WhisperTargetSpec): PacketBody1VoiceWhisper.WhisperTarget? {
        if (spec.isEmpty) return null

        // A lone entry bypasses the positive-id filter below, so a CLIENT with id 0 is passed
        // through unchanged.
        if (spec.entries.size == 1) {
            val t = spec.entries.first()
            return when (t.kind) {
                WhisperEntryKind.CLIENT -> PacketBody1VoiceWhisper.createClient(t.targetId)
                WhisperEntryKind.CHANNEL -> PacketBody1VoiceWhisper.createChannel(t.targetId)
                WhisperEntryKind.SERVER -> PacketBody1VoiceWhisper.createServer()
                WhisperEntryKind.GROUP -> buildGroup(t)
            }
        }

        // Server entries and non-positive ids are dropped, e.g. CLIENT 5, CLIENT 0, SERVER gives
        // clientIds [5] and empty channelIds.
        val clientIds = spec.entries
            .filter { it.kind == WhisperEntryKind.CLIENT && it.targetId > 0 }
            .map { it.targetId }
            .toIntArray()
        val channelIds = spec.entries
            .filter { it.kind == WhisperEntryKind.CHANNEL && it.targetId > 0 }
            .map { it.targetId }
            .toIntArray()

        if (clientIds.isEmpty() && channelIds.isEmpty()) {
            // Only the first group entry is used, and others are ignored.
            return spec.entries.firstOrNull { it.kind == WhisperEntryKind.GROUP }?.let { buildGroup(it) }
        }

        return PacketBody1VoiceWhisper.WhisperTargetMultiple().apply {
            this.clientIds = clientIds
            this.channelIds = channelIds
        }
    }

    private fun buildGroup(entry: WhisperTargetEntry): PacketBody1VoiceWhisper.WhisperTargetGroup? {
        val target = runCatching {
            // A missing or unrecognized name makes valueOf throw, so the whole group target
            // becomes null.
            GroupWhisperTarget.valueOf(entry.groupTarget.orEmpty())
        }.getOrNull() ?: return null
        val type = runCatching {
            // An unparseable type falls back to ALL_CLIENTS instead of failing.
            GroupWhisperType.valueOf(entry.groupType.orEmpty())
        }.getOrNull() ?: GroupWhisperType.ALL_CLIENTS

        return PacketBody1VoiceWhisper.WhisperTargetGroup().apply {
            whisperTarget = target
            whisperType = type
            targetId = entry.groupId
        }
    }
}
