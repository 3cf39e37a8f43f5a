/*
 * Captures every argument of a saved server row once and, when invoked with a Composer and an Int,
 * passes them unchanged and in declaration order to recomposeSavedServerRow, followed by those two
 * values, so the same row can be run again later with identical inputs wherever a (Composer, Int)
 * -> Unit is expected.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composer
import io.github.belnenor.app.settings.SavedServer

/** Re-runs a saved server row with the captured arguments. */
class SavedServerRowRecomposer(
    private val server: SavedServer,
    private val isOpen: Boolean,
    private val onOpenChange: (Boolean) -> Unit,
    private val isDefault: Boolean,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val isActive: Boolean,
    private val onOpen: () -> Unit,
    private val onOpenNewTab: () -> Unit,
    private val onMoveUp: () -> Unit,
    private val onMoveDown: () -> Unit,
    private val canMoveUp: Boolean,
    private val canMoveDown: Boolean,
    private val mask: Int,
    private val mask1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The order must match recomposeSavedServerRow's parameters, because several neighbours share
     * a type, such as the Boolean flags and the () -> Unit callbacks, so a swap would still
     * compile.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) = recomposeSavedServerRow(
        server, isOpen, onOpenChange, isDefault, onEdit, onDelete, isActive, onOpen, onOpenNewTab,
        onMoveUp, onMoveDown, canMoveUp, canMoveDown, mask, mask1, p1, p2,
    )
}
