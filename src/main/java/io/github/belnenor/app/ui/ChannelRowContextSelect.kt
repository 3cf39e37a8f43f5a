/*
 * No-argument handler that selects a row's channel for the context menu by writing it into shared
 * Compose state, which recomposes readers.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ChannelRow
import io.github.belnenor.protocol.Ts3Channel

internal class ChannelRowContextSelect(
  private val row: ChannelRow,
  private val contextMenuChannel: MutableState<Ts3Channel?>,
) : () -> Unit {
  override fun invoke() {
    contextMenuChannel.value = row.channel
  }
}
