/*
 * prefetchRemoteAvatars repeatedly claims up to 10 wanted flags that are neither cached nor
 * failed, and fetchRemoteAvatar downloads each through the current session into remoteAvatars. The
 * shared sets avatarFetchInFlight and avatarFetchFailed coordinate claims between concurrent
 * callers. The loop ends once every wanted flag is cached or failed, or when the scope stops being
 * active.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/**
 * Fetches missing avatars for the wanted avatar flags in batches of 10, waiting while a
 * channel switch or a background hold is in progress, until none are left to fetch.
 */
internal suspend fun TeamSpeakService.prefetchRemoteAvatars(
    scope: CoroutineScope,
    wanted: LinkedHashSet<String>,
    limitBytes: Long,
) {
    val queue = wanted.toList()
    while (scope.isActive) {
        if (mutableState.value.switchingChannelId != null || shouldHoldBackgroundPrefetch()) {
            delay(400)
            continue
        }
        val remoteAvatars = mutableState.value.remoteAvatars
        // The add call in the filter claims a flag, and because take(10) is lazy, no flag after
        // the tenth match is claimed.
        val toFetch = queue
            .asSequence()
            .filter { flag ->
                flag !in remoteAvatars && flag !in avatarFetchFailed &&
                    avatarFetchInFlight.add(flag)
            }
            .take(10)
            .toList()
        if (toFetch.isNotEmpty()) {
            for (flag in toFetch) fetchRemoteAvatar(flag, limitBytes)
            continue
        }
        // A flag that another fetcher has claimed still counts as missing, so the loop polls every
        // 400 ms until that fetch finishes.
        val stillMissing = queue.any { flag ->
            flag !in mutableState.value.remoteAvatars && flag !in avatarFetchFailed
        }
        if (stillMissing) {
            delay(400)
            continue
        }
        break
    }
}

internal suspend fun TeamSpeakService.fetchRemoteAvatar(flag: String, limitBytes: Long) {
    try {
        if (mutableState.value.switchingChannelId != null || shouldHoldBackgroundPrefetch()) return
        val participant = mutableState.value.snapshot.participants
            .firstOrNull { it.avatarFlag.trim() == flag }
        val uid = participant?.uniqueIdentifier.orEmpty()
        // Only the session is read under the lock; the download runs outside it.
        val client = sessionMutex.withLock { session }
        val downloaded = client?.downloadAvatar(flag, uid)
        // The size must fit both limitBytes and 1 MiB; with limitBytes 200,000, a 300,000-byte
        // avatar is rejected.
        if (downloaded != null && downloaded.isNotEmpty() && downloaded.size <= limitBytes && downloaded.size <= 1024 * 1024) {
            mutableState.update { current ->
                current.copy(remoteAvatars = boundedImageCache(current.remoteAvatars, flag, downloaded))
            }
        } else if (!shouldHoldBackgroundPrefetch()) {
            // The failure is not recorded while a hold is active, so the flag stays eligible for a
            // later retry.
            avatarFetchFailed.add(flag)
        }
    } catch (e: Throwable) {
        if (!shouldHoldBackgroundPrefetch()) {
            avatarFetchFailed.add(flag)
        }
    } finally {
        avatarFetchInFlight.remove(flag)
    }
}
