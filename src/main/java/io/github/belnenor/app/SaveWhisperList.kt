/*
 * Saves a whisper list via serviceBinder; the call is skipped when serviceBinder is null.
 */
package io.github.belnenor.app

internal suspend fun MainActivity.saveWhisperList(list: io.github.belnenor.app.whisper.WhisperList) {
    serviceBinder?.saveWhisperList(list)
}
