/*
 * Closes the server menu, then asks to move the item at index one place up unless it is already
 * first.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState

internal class MoveUpAction(
    private val index: Int,
    private val onMoveServer: (Int, Int) -> Unit,
    private val menuServerId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuServerId.value = null; if (index > 0) onMoveServer(index, index - 1)
    }
}
