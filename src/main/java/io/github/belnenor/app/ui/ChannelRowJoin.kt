/*
 * Captures a row and the join flow's shared state so a click can start a join without an inline
 * lambda. On invoke it hands requestJoinChannel the row's channel, the current channel id, the
 * join callback and the three password states. The current channel id is fixed at construction.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ChannelRow
import io.github.belnenor.protocol.Ts3Channel

internal class ChannelRowJoin(
  private val row: ChannelRow,
  private val currentChannelId: Int?,
  private val onJoinChannel: (Int, String) -> Unit,
  private val channelPassword: MutableState<String>,
  private val passwordVisible: MutableState<Boolean>,
  private val passwordChannel: MutableState<Ts3Channel?>,
) : () -> Unit {
  override fun invoke() {
    requestJoinChannel(
      currentChannelId = currentChannelId,
      onJoinChannel = onJoinChannel,
      channelPassword = channelPassword,
      passwordVisible = passwordVisible,
      passwordChannel = passwordChannel,
      channel = row.channel,
    )
  }
}
