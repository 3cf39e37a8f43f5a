/*
 * Deletes a whisper list through serviceBinder, doing nothing at all when serviceBinder is null.
 */
package io.github.belnenor.app

internal suspend fun MainActivity.deleteWhisperList(listId: String) {
    serviceBinder?.deleteWhisperList(listId)
}
