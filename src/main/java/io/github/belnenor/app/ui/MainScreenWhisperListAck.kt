package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList

/**
 * Completes with Unit for any whisper list, storing and sending nothing.
 */
suspend fun mainScreenWhisperListAck(list: WhisperList) =
    Unit
