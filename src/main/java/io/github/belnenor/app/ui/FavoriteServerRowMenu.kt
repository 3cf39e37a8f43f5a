/*
 * Builds the items of a server row's overflow menu from five click callbacks and three Boolean
 * flags: each callback becomes the onClick of its own item, the flags decide which optional items
 * appear, and invoking the object emits the items in a fixed order, taking every text and
 * leadingIcon from ComposableSingletonsServerFavoritesContent.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable

/**
 * The DropdownMenuItems inside a server row's overflow menu: Open in a new
 * tab, Edit, Delete, and Move up/down, each shown only when its flag allows.
 */
internal class FavoriteServerRowMenu(
    private val openInNewTabEnabled: Boolean,
    private val onOpenInNewTab: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val canMoveUp: Boolean,
    private val onMoveUp: () -> Unit,
    private val canMoveDown: Boolean,
    private val onMoveDown: () -> Unit,
) {
    /**
     * Edit and Delete carry no flag and appear on every call; for example, with
     * openInNewTabEnabled false, canMoveUp false and canMoveDown true the menu shows Edit, Delete,
     * Move down.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (openInNewTabEnabled) {
            DropdownMenuItem(
                text = ComposableSingletonsServerFavoritesContent.openInNewTabText,
                onClick = onOpenInNewTab,
                leadingIcon = ComposableSingletonsServerFavoritesContent.openInNewTabIcon,
            )
        }
        DropdownMenuItem(
            text = ComposableSingletonsServerFavoritesContent.editText,
            onClick = onEdit,
            leadingIcon = ComposableSingletonsServerFavoritesContent.editIcon,
        )
        DropdownMenuItem(
            text = ComposableSingletonsServerFavoritesContent.deleteText,
            onClick = onDelete,
            leadingIcon = ComposableSingletonsServerFavoritesContent.deleteIcon,
        )
        // Move up and Move down are checked separately, so a row can show both, one, or neither of
        // them.
        if (canMoveUp) {
            DropdownMenuItem(
                text = ComposableSingletonsServerFavoritesContent.moveUpText,
                onClick = onMoveUp,
                leadingIcon = ComposableSingletonsServerFavoritesContent.moveUpIcon,
            )
        }
        if (canMoveDown) {
            DropdownMenuItem(
                text = ComposableSingletonsServerFavoritesContent.moveDownText,
                onClick = onMoveDown,
                leadingIcon = ComposableSingletonsServerFavoritesContent.moveDownIcon,
            )
        }
    }
}
