package io.github.belnenor.protocol

object ChannelSubscribePolicy {
  const val MIN_INTERVAL_MS = 2500L
  const val PER_CHANNEL_GAP_MS = 400L
  const val CONNECT_GRACE_MS = 8000L
  const val BATCH_SIZE = 1
  /** Wait after a channel switch before further auto subscribes. */
  const val SWITCH_COOLDOWN_MS = 6_000L
  const val SWITCH_RETRY_MS = 400L
  /** Minimum gap between user-initiated "subscribe all" requests. */
  const val USER_SUBSCRIBE_ALL_COOLDOWN_MS = 3_000L

  /**
   * Drops non-positive and already subscribed ids and duplicates, keeping input order, and returns
   * at most BATCH_SIZE ids.
   */
  fun nextBatch(pendingIds: Collection<Int>, alreadySubscribed: Set<Int>): List<Int> =
    pendingIds.asSequence()
      .filter { it > 0 && it !in alreadySubscribed }
      .distinct()
      .take(BATCH_SIZE)
      .toList()

  fun nextDelayMs(
    nowMs: Long,
    lastBatchAtMs: Long,
    switchInFlight: Boolean,
    lastSwitchAtMs: Long,
    lastConnectAtMs: Long = 0L,
  ): Long {
    // An in-flight switch always yields the short retry delay, whatever the other waits are.
    if (switchInFlight) return SWITCH_RETRY_MS
    // A timestamp of zero or less means the event never happened and adds no wait. Each wait is
    // clamped at zero.
    val switchWait =
      if (lastSwitchAtMs <= 0L) 0L
      else (lastSwitchAtMs + SWITCH_COOLDOWN_MS - nowMs).coerceAtLeast(0L)
    val intervalWait =
      if (lastBatchAtMs <= 0L) 0L
      else (lastBatchAtMs + MIN_INTERVAL_MS - nowMs).coerceAtLeast(0L)
    val connectWait =
      if (lastConnectAtMs <= 0L) 0L
      else (lastConnectAtMs + CONNECT_GRACE_MS - nowMs).coerceAtLeast(0L)
    // The longest remaining wait wins. Example: last batch at 1000 and now 2000 gives intervalWait
    // 1500; with no switch or connect, 1500 is returned.
    return maxOf(switchWait, intervalWait, connectWait)
  }

  /** True when no pacing delay remains. */
  fun canSendBatch(
    nowMs: Long,
    lastBatchAtMs: Long,
    switchInFlight: Boolean,
    lastSwitchAtMs: Long,
    lastConnectAtMs: Long = 0L,
  ): Boolean =
    nextDelayMs(nowMs, lastBatchAtMs, switchInFlight, lastSwitchAtMs, lastConnectAtMs) == 0L

  /** One channel only: the target, unless it is invalid or already subscribed. */
  fun subscribeTargetsForSwitch(
    targetChannelId: Int,
    alreadySubscribed: Set<Int>,
  ): List<Int> {
    if (targetChannelId <= 0 || targetChannelId in alreadySubscribed) return emptyList()
    return listOf(targetChannelId)
  }

  /**
   * Only issue subscribe after a move when the target channel needs one and shows no other
   * users.
   */
  fun shouldSubscribeAfterMove(
    targetChannelId: Int,
    alreadySubscribed: Set<Int>,
    visibleOtherClients: Int,
  ): Boolean {
    if (subscribeTargetsForSwitch(targetChannelId, alreadySubscribed).isEmpty()) return false
    // Subscribe only when no other client is visible in the target.
    return visibleOtherClients <= 0
  }

  /** Subscribe-all is allowed for every server type. */
  fun allowsSubscribeAll(teaSpeakHandshake: Boolean): Boolean = true

  /** Auto background tree drip; disabled for TeaSpeak. */
  fun allowsTreeDrip(teaSpeakHandshake: Boolean): Boolean = !teaSpeakHandshake

  /** User-initiated subscribe-all — allowed once the cooldown has passed. */
  fun shouldSendUserSubscribeAll(nowMs: Long, lastSubscribeAtMs: Long): Boolean =
    lastSubscribeAtMs <= 0L ||
      nowMs - lastSubscribeAtMs >= USER_SUBSCRIBE_ALL_COOLDOWN_MS
}
