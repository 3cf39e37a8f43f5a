/*
 * Deletes one ban and marks it busy while the call runs; success drops it from the local list, and
 * failure reloads the whole list through onLoad.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Ban

internal suspend fun deleteBan(
    ban: Ts3Ban,
    onDelete: suspend (Int) -> Boolean,
    busyId: MutableState<Int?>,
    bans: MutableState<List<Ts3Ban>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    onLoad: suspend () -> List<Ts3Ban>,
) {
    busyId.value = ban.id
    val ok = onDelete(ban.id)
    // Cleared before branching so the row's spinner stops in both outcomes.
    busyId.value = null
    if (ok) {
        bans.value = bans.value.filter { it.id != ban.id }
    } else {
        reload(loading, error, onLoad, bans)
    }
}
