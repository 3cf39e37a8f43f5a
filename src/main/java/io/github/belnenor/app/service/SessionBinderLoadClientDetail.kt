/*
 * Loads a client's detail from the session under sessionMutex, returning null when there is no
 * session or no detail.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.AppVersion
import io.github.belnenor.protocol.ClientDetailInfo
import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.loadClientDetail(clientId: Int): ClientDetailInfo? {
    val detail = sessionMutex.withLock { session?.getClientDetail(clientId) } ?: return null
    val ownId = mutableState.value.snapshot.ownClientId
    // && binds tighter than ||, so the own client is relabelled even when its reported version is
    // not recognised.
    return if (ownId != null && clientId == ownId ||
        AppVersion.isGtsAndroidClient(detail.version, detail.platform)
    ) {
        detail.copy(platform = "Android", version = ownClientVersionLabel())
    } else {
        detail
    }
}
