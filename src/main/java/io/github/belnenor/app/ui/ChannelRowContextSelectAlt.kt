/*
 * Same behaviour as ChannelRowContextSelect: stores the row's channel in the shared context-menu
 * state when invoked.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ChannelRow
import io.github.belnenor.protocol.Ts3Channel

internal class ChannelRowContextSelectAlt(
  private val row: ChannelRow,
  private val contextMenuChannel: MutableState<Ts3Channel?>,
) : () -> Unit {
  override fun invoke() {
    contextMenuChannel.value = row.channel
  }
}
