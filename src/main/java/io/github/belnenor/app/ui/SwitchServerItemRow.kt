/*
 * Composes one saved-server row of a lazy list from scope, index, composer and a changed bitmask.
 * It skips the row when Compose reports no change. Otherwise it remembers a select handler and a
 * leave handler keyed on their captured values, then hands both to SwitchServerRow with canLeave
 * true.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import io.github.belnenor.app.settings.SavedServer

/** One row of the saved-server list, with remembered select and leave handlers. */
class SwitchServerItemRow(private val items: kotlin.collections.List<SavedServer>, private val currentHost: String?, private val currentPort: Int?, private val onSelect: Function1<SavedServer, Unit>, private val onDismiss: Function0<Unit>, private val onLeave: Function1<SavedServer, Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 describe scope. If the caller set none, the composer is asked: a changed scope
        // adds 0x4 and an unchanged one adds 0x2.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Index uses bits 0x30 the same way: 0x20 means changed and 0x10 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when 0x2, 0x10 and 0x80 are set, 0x1 is clear, and the composer
        // allows skipping.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-632812321, dirty, -0x1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        val server = items[index]
        composer.startReplaceGroup(-2093793113)
        composer.startReplaceGroup(1456487317)
        // The handler is rebuilt when onSelect, server or onDismiss changed, or when the slot
        // still holds Composer.Empty on first composition; otherwise the remembered instance is
        // reused.
        val selectChanged = composer.changed(onSelect) or composer.changed(server) or composer.changed(onDismiss)
        var selectClick = composer.rememberedValue()
        if (selectChanged || selectClick === Composer.Empty) {
            selectClick = SwitchServerSelectClick(onSelect, server, onDismiss)
            composer.updateRememberedValue(selectClick)
        }
        composer.endReplaceGroup()
        // This separate replace group keeps the leave handler's slot apart from the select
        // handler's slot.
        composer.startReplaceGroup(1456493076)
        val leaveChanged = composer.changed(onDismiss) or composer.changed(onLeave) or composer.changed(server)
        var leaveClick = composer.rememberedValue()
        if (leaveChanged || leaveClick === Composer.Empty) {
            leaveClick = SwitchServerLeaveClick(onDismiss, onLeave, server)
            composer.updateRememberedValue(leaveClick)
        }
        composer.endReplaceGroup()
        io.github.belnenor.app.ui.SwitchServerRow(
            server = server,
            currentHost = currentHost,
            currentPort = currentPort,
            canLeave = true,
            onSelect = selectClick as () -> Unit,
            onLeave = leaveClick as () -> Unit,
        )
        // Closes the outer group that was opened before the two handler groups, so starts and ends
        // stay paired.
        composer.endReplaceGroup()
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
