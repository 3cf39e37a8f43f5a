package io.github.belnenor.app.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/**
 * Fetches missing remote icons for the wanted icon ids in batches of 16, waiting while a
 * channel switch or a background hold is in progress, until none are left to fetch.
 */
internal suspend fun TeamSpeakService.prefetchRemoteIcons(
    scope: CoroutineScope,
    wanted: LinkedHashSet<Long>,
) {
    val queue = wanted.toList()
    while (scope.isActive) {
        if (mutableState.value.switchingChannelId != null || shouldHoldBackgroundPrefetch()) {
            delay(400)
            continue
        }
        val remoteIcons = mutableState.value.remoteIcons
        // add returns false for an id already in flight, so an id claimed by another pass is
        // skipped.
        val toFetch = queue
            .asSequence()
            .filter { id ->
                id !in remoteIcons && id !in iconFetchFailed &&
                    iconFetchInFlight.add(id)
            }
            .take(16)
            .toList()
        if (toFetch.isNotEmpty()) {
            // Fetched one at a time. continue rechecks the hold before the next batch.
            for (id in toFetch) fetchRemoteIcon(id)
            continue
        }
        // Reads current state, so icons just cached count. The loop keeps waiting while other
        // passes still hold ids.
        val stillMissing = queue.any { id ->
            id !in mutableState.value.remoteIcons && id !in iconFetchFailed
        }
        if (stillMissing) {
            delay(400)
            continue
        }
        break
    }
}

internal suspend fun TeamSpeakService.fetchRemoteIcon(id: Long) {
    try {
        // Returning here still runs finally, which releases the in-flight claim.
        if (mutableState.value.switchingChannelId != null || shouldHoldBackgroundPrefetch()) return
        // Only the session is read under the lock; the download runs outside it.
        val client = sessionMutex.withLock { session }
        val downloaded = client?.downloadIcon(id)
        // Empty or over 1 MiB counts as failure, but not during a hold, so the id can be retried.
        if (downloaded != null && downloaded.isNotEmpty() && downloaded.size <= 1024 * 1024) {
            mutableState.update { current ->
                current.copy(remoteIcons = boundedImageCache(current.remoteIcons, id, downloaded))
            }
        } else if (!shouldHoldBackgroundPrefetch()) {
            iconFetchFailed.add(id)
        }
    } catch (e: Throwable) {
        if (!shouldHoldBackgroundPrefetch()) {
            iconFetchFailed.add(id)
        }
    } finally {
        iconFetchInFlight.remove(id)
    }
}
