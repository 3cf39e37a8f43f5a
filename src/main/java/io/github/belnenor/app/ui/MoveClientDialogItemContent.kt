/*
 * Renders one channel row of the move dialog as full-width clickable text. The row's channel is
 * read from items by index and compared with currentChannelId to choose the primary or onSurface
 * color. The row gets a MoveClientChannelClick, which calls onMove with the channel id only when
 * the channel isn't the current one.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.belnenor.protocol.Ts3Channel

/** One row of the move dialog's channel list; the current channel is highlighted. */
class MoveClientDialogItemContent(private val items: kotlin.collections.List<Ts3Channel>, private val currentChannelId: Int, private val onMove: Function1<Int, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // This flag sets the highlight color and also turns clicks on the current channel into
        // no-ops.
        val selected = channel.id == currentChannelId
        val name = channel.name
        // A blank name falls back to the id; for example, name "  " with id 7 shows "#7".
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
    }
}
