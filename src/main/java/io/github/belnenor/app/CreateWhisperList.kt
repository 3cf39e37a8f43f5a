/*
 * Creates a whisper list via serviceBinder; the inferred result becomes null without
 * serviceBinder.
 */
package io.github.belnenor.app

internal suspend fun MainActivity.createWhisperList(name: String) =
    serviceBinder?.createWhisperList(name)
