/*
 * Has the current session subscribe to all permitted channels while holding `sessionMutex`. After
 * the lock is released, it logs a chat message and shows a toast.
 */
package io.github.belnenor.app.service

import android.widget.Toast
import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.subscribeAllPermittedChannels() {
    val subscribed = sessionMutex.withLock {
        // With no session the lambda yields false, so no message or toast is produced.
        val current = session ?: return@withLock false
        current.subscribeAllPermittedChannels()
        true
    }
    if (!subscribed) return
    appendServerChatMessage(getString(R.string.chat_log_channels_subscribed))
    runOnMainThread {
        Toast.makeText(this, getString(R.string.chat_log_channels_subscribed), Toast.LENGTH_SHORT).show()
    }
}
