/*
 * The four whisper target kinds that WhisperTargetBuilder turns into packet targets.
 */
package io.github.belnenor.protocol

enum class WhisperEntryKind {
    CLIENT,
    CHANNEL,
    GROUP,
    SERVER,
}
