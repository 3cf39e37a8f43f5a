/*
 * Closes the server menu, then asks to move the item at index one place down; the last item stays
 * where it is.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.settings.SavedServer

internal class MoveDownAction(
    private val index: Int,
    private val servers: List<SavedServer>,
    private val onMoveServer: (Int, Int) -> Unit,
    private val menuServerId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuServerId.value = null; if (index < servers.lastIndex) onMoveServer(index, index + 1)
    }
}
