package io.github.belnenor.app.service

import android.widget.Toast
import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.subscribeAllPermittedChannels() {
    sessionMutex.withLock {
        session?.subscribeAllPermittedChannels()
    }
    appendServerChatMessage(getString(R.string.chat_log_channels_subscribed))
    // Toast must be shown on the main thread; this suspend function may resume elsewhere.
    runOnMainThread {
        Toast.makeText(this, getString(R.string.chat_log_channels_subscribed), Toast.LENGTH_SHORT).show()
    }
}
