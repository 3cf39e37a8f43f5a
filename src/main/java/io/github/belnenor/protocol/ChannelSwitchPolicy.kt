/*
 * Holds the timing constants and the set of commands held back around a channel switch, and builds
 * the command list for a switch.
 */
package io.github.belnenor.protocol

object ChannelSwitchPolicy {
  const val DEBOUNCE_MS = 400L

  const val JOIN_QUIET_MS = 6_000L

  const val JOIN_SUBSCRIBE_DELAY_MS = 3_000L

  const val PREFETCH_COOLDOWN_MS = 8_000L

  /** Commands not to send around a clientmove. */
  val forbiddenJoinSideEffects =
    setOf(
      "channelsubscribeall",
      "requeststreaminfo",
      "clientlist",
      "ftgetfilelist",
      "ftinitdownload",
      "ftinitupload",
      "ftdeletefile",
      "ftcreatedir",
      "serveredit",
      "broadcastvideo",
      "tokenuse",
      "channelsubscribe",
    )

  /**
   * Only the target id is read; the subscription set and handshake flag do not change the result.
   */
  fun commandNames(
    targetChannelId: Int,
    alreadySubscribed: Set<Int>,
    teaSpeakHandshake: Boolean,
  ): List<String> {
    if (targetChannelId <= 0) return emptyList()
    // A switch is a clientmove only.
    return listOf("clientmove")
  }
}
