/*
 * Wraps deleting one captured ban as a plain () -> Unit click handler, so the list row can call it
 * without suspending.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Ban
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BanListDeleteAction(
    private val scope: CoroutineScope,
    private val ban: Ts3Ban,
    private val onDelete: suspend (Int) -> Boolean,
    private val busyId: MutableState<Int?>,
    private val bans: MutableState<List<Ts3Ban>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val onLoad: suspend () -> List<Ts3Ban>,
) : () -> Unit {
    override fun invoke() {
        // Each click starts a separate coroutine in scope, which runs deleteBan until it finishes
        // or the scope is cancelled.
        scope.launch { deleteBan(ban, onDelete, busyId, bans, loading, error, onLoad) }
    }
}
