/*
 * Binds one participant to a client-context callback so it can serve as a no-argument click
 * handler.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Participant

internal class ChannelRowClientContext(
  private val onClientContext: (Ts3Participant) -> Unit,
  private val participant: Ts3Participant,
) : () -> Unit {
  override fun invoke() {
    onClientContext(participant)
  }
}
