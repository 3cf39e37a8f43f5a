/*
 * Decides which server actions the current client may perform and returns them as a six-flag
 * ServerCapabilities. resolve is the entry point. With rights enforcement off, every flag is true;
 * otherwise any non-empty permission grants go through fromPermissions. Only when no grants are
 * given does it fall back to group membership, where a group counts as admin by its id, its modify
 * power or its name, and all six flags then take that single value.
 */
package io.github.belnenor.protocol

/** Server-side admin rights detection. */
object ServerRights {

    val DEFAULT_ADMIN_GROUP_IDS: Set<Int> = setOf(2, 6)

    // Groups with at least this modify power are treated as admin groups.
    const val ADMIN_MODIFY_POWER = 75

    fun isAdminGroup(group: Ts3ServerGroup): Boolean {
        // The checks run in order of id, then power, then name. A group with modifyPower 40 named
        // " Server Admins " still qualifies, because the trimmed name contains "server admin"
        // ignoring case.
        if (group.id in DEFAULT_ADMIN_GROUP_IDS) return true
        if (group.modifyPower >= ADMIN_MODIFY_POWER) return true
        val name = group.name.trim()
        return name.equals("admin", true) ||
            name.contains("server admin", true) ||
            name.contains("serveradmin", true)
    }

    /**
     * The default ids are always added, so the result is never empty, even for an empty groups
     * list.
     */
    fun adminGroupIds(groups: Collection<Ts3ServerGroup>): Set<Int> =
        groups.filter(::isAdminGroup).map { it.id }.toSet() +
            DEFAULT_ADMIN_GROUP_IDS

    /** Servers without rights enforcement keep full access. */
    fun resolve(
        ownGroupIds: Collection<Int>,
        groups: Collection<Ts3ServerGroup>,
        rightsEnabled: Boolean,
        ownPermissions: Collection<Ts3PermissionGrant> = emptyList(),
    ): ServerCapabilities {
        if (!rightsEnabled) return ServerCapabilities(true, true, true, true, true, true)
        // Prefer resolved server permissions over name heuristics.
        if (ownPermissions.isNotEmpty()) {
            return fromPermissions(ownPermissions)
        }
        // A client in group 6 counts as admin even when groups does not list that group, because
        // the defaults are merged in.
        val isAdmin = ownGroupIds.any { it in adminGroupIds(groups) }
        return ServerCapabilities(
            isAdmin,
            isAdmin,
            isAdmin,
            isAdmin,
            isAdmin,
            isAdmin,
        )
    }

    /**
     * Derive capabilities from effective `permissionvalue` rows.
     * Uses both grant flags and granted power where applicable.
     */
    fun fromPermissions(grants: Collection<Ts3PermissionGrant>): ServerCapabilities {
        fun pv(vararg sids: String) = Ts3PermissionSet.intValue(grants, *sids)
        fun ok(vararg sids: String) = Ts3PermissionSet.granted(grants, *sids)

        val canKick = ok("b_client_kick_from_server", "b_client_kick_from_channel") ||
            pv("i_client_kick_from_server_power", "i_client_kick_from_channel_power") > 0
        val canBan = ok("b_client_ban_create") ||
            pv("i_client_ban_power") > 0 ||
            pv("i_client_ban_max_bantime") != 0
        val canManageServerGroups = ok(
            "b_virtualserver_servergroup_create",
            "b_virtualserver_channelgroup_create",
        ) || pv("i_group_member_add_power", "i_group_modify_power") > 0
        val canCreateChannels = ok(
            "b_channel_create_permanent",
            "b_channel_create_semi_permanent",
            "b_channel_create_temporary",
            "b_channel_modify_name",
            "b_channel_delete_permanent",
        )
        val canEditServer = ok(
            "b_virtualserver_modify_name",
            "b_virtualserver_modify_welcomemessage",
            "b_virtualserver_modify_password",
            "b_virtualserver_modify_maxclients",
        )
        // The first flag can be true without any server-edit grant when kick and group management
        // are both present, for example a kick power of 50 together with a group modify power of
        // 10.
        val canEditVirtualServer = canEditServer || (canKick && canManageServerGroups)

        return ServerCapabilities(
            canEditVirtualServer,
            canKick,
            canBan,
            canManageServerGroups,
            canCreateChannels,
            canEditServer,
        )
    }
}
