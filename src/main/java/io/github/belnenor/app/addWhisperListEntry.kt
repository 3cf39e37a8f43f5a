/*
 * Forwards a whisper-list entry to the bound service; nothing happens while no binder is
 * connected.
 */
package io.github.belnenor.app

import io.github.belnenor.protocol.WhisperTargetEntry

internal suspend fun MainActivity.addWhisperListEntry(scope: String, entry: WhisperTargetEntry) {
    val binder = serviceBinder ?: return
    binder.addWhisperListEntry(scope, entry)
}
