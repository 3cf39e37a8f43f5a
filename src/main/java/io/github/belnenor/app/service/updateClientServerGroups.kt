/*
 * Makes a client's server groups match the desired ids by adding and removing only the
 * differences, under `sessionMutex`.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.updateClientServerGroups(
    desiredGroupIds: Set<Int>,
    clientId: Int,
) {
    // Any failure, including having no session, goes to `reportActionError` instead of
    // propagating.
    runCatching {
        sessionMutex.withLock {
            val client = session ?: error(getString(R.string.error_not_connected))
            // The current groups come from the state snapshot, with ids of 0 or less dropped. An
            // unknown client gives an empty set.
            val current = mutableState.value.snapshot.participants
                .find { it.id == clientId }
                ?.serverGroupIds
                ?.filter { it > 0 }
                ?.toSet()
                ?: emptySet()
            val desired = desiredGroupIds.filter { it > 0 }.toSet()
            // An empty desired set returns without any calls. For example, current {6,8} and
            // desired {8,9} add 9 and remove 6.
            if (desired.isEmpty()) return@withLock
            (desired - current).forEach { groupId ->
                client.addClientToServerGroup(clientId, groupId)
            }
            (current - desired).forEach { groupId ->
                client.removeClientFromServerGroup(clientId, groupId)
            }
        }
    }.onFailure(::reportActionError)
}
