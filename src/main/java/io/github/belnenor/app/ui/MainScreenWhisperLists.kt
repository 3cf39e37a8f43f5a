package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList

/**
 * Returns an empty list, so callers always see zero whisper lists.
 */
suspend fun mainScreenWhisperLists(): List<WhisperList> =
    emptyList()
