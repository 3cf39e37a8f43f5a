package io.github.belnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.belnenor.protocol.Ts3Channel

/** One row of the move dialog's channel list; the current channel is highlighted. */
class MoveClientDialogItemContent(private val items: kotlin.collections.List<Ts3Channel>, private val currentChannelId: Int, private val onMove: Function1<Int, Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Only flags the caller left unset are filled in: 0x4 marks scope as changed, 0x2 as
        // unchanged.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // The same for index, one slot higher: 0x20 changed, 0x10 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The row is skipped only when neither scope nor index changed and the composer allows
        // skipping.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-632812321, dirty, -0x1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        val channel = items[index]
        composer.startReplaceGroup(1087885830)
        // Only the current channel's row is highlighted, and only that row ignores clicks.
        val selected = channel.id == currentChannelId
        val name = channel.name
        // Blank names fall back to the id, e.g. a name of two spaces with id 7 shows "#7".
        val label = if (name.isNotBlank()) name else "#${channel.id}"
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = if (selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = MoveClientChannelClick(selected, onMove, channel))
                .padding(vertical = 10.dp),
        )
        composer.endReplaceGroup()
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
