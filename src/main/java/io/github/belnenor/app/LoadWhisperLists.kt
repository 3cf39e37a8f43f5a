/*
 * Loads whisper lists via serviceBinder, substituting an empty list when serviceBinder is null.
 */
package io.github.belnenor.app

internal suspend fun MainActivity.loadWhisperLists() =
    serviceBinder?.loadWhisperLists() ?: emptyList()
