/*
 * Flips a channel's expanded state by assigning a new id array to shared state, which lets Compose
 * see a new value.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ChannelRow

internal class ChannelRowToggleExpanded(
  private val isExpanded: Boolean,
  private val row: ChannelRow,
  private val expandedChannelIds: MutableState<IntArray>,
) : () -> Unit {
  override fun invoke() {
    // Collapsing removes the channel id, expanding appends it
    val updated = if (isExpanded) {
      // Filtering drops every copy of the id, including duplicates left by earlier appends.
      expandedChannelIds.value.filter { it != row.channel.id }.toIntArray()
    } else {
      // Appending does not check for an existing id; isExpanded is the value captured at
      // construction.
      expandedChannelIds.value + row.channel.id
    }
    expandedChannelIds.value = updated
  }
}
