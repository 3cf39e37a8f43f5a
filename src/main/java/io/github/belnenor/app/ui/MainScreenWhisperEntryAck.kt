package io.github.belnenor.app.ui

import io.github.belnenor.protocol.WhisperTargetEntry

/**
 * Completes with Unit for any name and whisper entry, changing nothing.
 */
suspend fun mainScreenWhisperEntryAck(name: String, entry: WhisperTargetEntry) =
    Unit
