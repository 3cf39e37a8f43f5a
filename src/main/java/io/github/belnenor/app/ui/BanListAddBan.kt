/*
 * Sends a new ban through onAdd; success hides the add form and reloads the list, and failure sets
 * invalidAddFailed and keeps the form open.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Ban

internal suspend fun addBan(
    onAdd: suspend (String, String, String, String, Int) -> Boolean,
    uid: String,
    ip: String,
    name: String,
    reason: String,
    duration: Int,
    invalidAddFailed: MutableState<Boolean>,
    showAdd: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    onLoad: suspend () -> List<Ts3Ban>,
    bans: MutableState<List<Ts3Ban>>,
) {
    // Cleared first so an earlier failure stops showing while this attempt runs.
    invalidAddFailed.value = false
    val ok = onAdd(uid, ip, name, reason, duration)
    if (ok) {
        showAdd.value = false
        reload(loading, error, onLoad, bans)
    } else {
        invalidAddFailed.value = true
    }
}
