/*
 * Holds the seventeen arguments of the server favorites content plus mask, mask1 and mask2, and on
 * each invocation with a Composer and an Int forwards all twenty, unchanged and in declaration
 * order, to recomposeServerFavorites with p1 and p2 appended, letting the same content be run
 * again later as a (Composer, Int) -> Unit.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import io.github.belnenor.app.protocol.ForumInboxNotice
import io.github.belnenor.protocol.ConnectionPhase

/** Re-runs the server favorites content with the captured arguments. */
class ServerFavoritesRecomposer(
    private val items: List<*>,
    private val title: String,
    private val phase: ConnectionPhase,
    private val onSelect: (Any?) -> Unit,
    private val onDismiss: (Any?) -> Unit,
    private val enabled: Boolean,
    private val onChange: (Any?) -> Unit,
    private val onRemove: (Any?) -> Unit,
    private val content: @Composable () -> Unit,
    private val onSave: () -> Unit,
    private val notice: ForumInboxNotice,
    private val onOpen: () -> Unit,
    private val subtitle: String?,
    private val onRetry: () -> Unit,
    private val extras: List<*>,
    private val onPick: (Any?) -> Unit,
    private val onClose: () -> Unit,
    private val mask: Int,
    private val mask1: Int,
    private val mask2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Five callbacks are (Any?) -> Unit, four are () -> Unit, and items and extras are both
     * List<*>, so a reordered argument here would compile yet reach the wrong parameter.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) = recomposeServerFavorites(
        items, title, phase, onSelect, onDismiss, enabled, onChange, onRemove, content, onSave,
        notice, onOpen, subtitle, onRetry, extras, onPick, onClose, mask, mask1, mask2, p1, p2,
    )
}
