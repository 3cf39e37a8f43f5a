/*
 * Another join handler with the same behaviour as ChannelRowJoin: it passes the row's channel, the
 * current channel id captured at construction, the callback and the password states on to
 * requestJoinChannel.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ChannelRow
import io.github.belnenor.protocol.Ts3Channel

internal class ChannelRowJoinNested(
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
