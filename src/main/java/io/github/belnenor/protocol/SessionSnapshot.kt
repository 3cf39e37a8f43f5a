package io.github.belnenor.protocol

data class SessionSnapshot(
  val channels: List<Ts3Channel> = emptyList(),
  val participants: List<Ts3Participant> = emptyList(),
  val ownClientId: Int? = null,
  val serverIconId: Long = 0,
  val serverName: String = "",
  val serverWelcomeMessage: String = "",
  val serverClientsOnline: Int = 0,
  val serverMaxClients: Int = 0,
  val serverChannelCount: Int = 0,
  val serverUptimeSeconds: Long? = null,
  val serverVersion: String = "",
  val serverPlatform: String = "",
  val serverRegion: String = "",
  val serverCodec: String = "",
  val serverSecurityLevel: Int? = null,
  val serverLicense: String = "",
  val serverLicenseKind: GtsServerLicenseKind = GtsServerLicenseKind.NONE,
  val asksForPrivilegeKey: Boolean = false,
  val serverGroups: List<Ts3ServerGroup> = emptyList(),
  val channelGroups: List<Ts3ChannelGroup> = emptyList(),
  /** The permission grants in effect for the connected (own) client. */
  val ownPermissions: List<Ts3PermissionGrant> = emptyList(),
) {
  /** The channel the connected client is currently in, if known. */
  val currentChannelId: Int?
    get() = participants.firstOrNull { it.id == ownClientId }?.channelId

  /**
   * Whether the connected client can see hidden channels, judged from its own permission grants,
   * its server groups (empty when the own client is not among the participants) and the server's
   * group list.
   */
  val canSeeHiddenChannels: Boolean
    get() {
      // A null ownClientId, or one not among participants, matches nobody, so the group ids are
      // empty and only ownPermissions and serverGroups inform the result.
      val ownGroupIds = participants.firstOrNull { it.id == ownClientId }?.serverGroupIds.orEmpty()
      return HiddenChannels.canSeeHidden(ownPermissions, ownGroupIds, serverGroups)
    }

  /**
   * Rebuilt on every access, so hold the result when looking up many ids. With duplicate ids,
   * associateBy keeps the last group in list order.
   */
  val serverGroupsById: Map<Int, Ts3ServerGroup>
    get() = serverGroups.associateBy { it.id }
  val channelGroupsById: Map<Int, Ts3ChannelGroup>
    get() = channelGroups.associateBy { it.id }

  companion object {
    /**
     * All defaults: no own client, so currentChannelId is null.
     */
    val Empty = SessionSnapshot()
  }
}
