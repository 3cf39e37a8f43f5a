package io.github.belnenor.protocol

/**
 * Known server groups of this participant with a positive id and a non-blank name or an icon,
 * sorted by descending sortId, then by id.
 */
fun Ts3Participant.resolvedServerGroups(serverGroupsById: Map<Int, Ts3ServerGroup>): List<Ts3ServerGroup> =
    serverGroupIds
        .mapNotNull { id ->
            if (id <= 0) {
                return@mapNotNull null
            }
            serverGroupsById[id]?.takeIf { it.name.isNotBlank() || it.iconId > 0 }
        }
        .sortedWith(
            compareByDescending<Ts3ServerGroup> { it.sortId }
                .thenBy { it.id },
        )

/**
 * Privilege icon ids in display order:
 * 1. The channel group's icon, if its icon id is positive.
 * 2. Each server group's icon with a positive id, by descending sort id, then by group id.
 * Duplicate icon ids are removed.
 */
fun Ts3Participant.privilegeIconIds(
    serverGroupsById: Map<Int, Ts3ServerGroup>,
    channelGroupsById: Map<Int, Ts3ChannelGroup>,
): List<Long> {
    val channelIcon = channelGroupsById[channelGroupId]?.iconId?.takeIf { it > 0 }
    // Unlike resolvedServerGroups, group ids and names are not checked here; only a positive icon
    // id counts.
    val sgIcons =
        serverGroupIds
            .mapNotNull { serverGroupsById[it] }
            .filter { it.iconId > 0 }
            .sortedWith(
                compareByDescending<Ts3ServerGroup> { it.sortId }
                    .thenBy { it.id },
            )
            .map { it.iconId }
    val channelList = channelIcon?.let(::listOf).orEmpty()
    // distinct keeps the first occurrence, so an icon shared with the channel group stays in first
    // place.
    return (channelList + sgIcons).distinct()
}

/**
 * Null gives an empty list; blank, non-numeric and non-positive entries are dropped, so "6, x,0,9"
 * yields [6, 9].
 */
fun parseTs3IdList(raw: String?): List<Int> =
    raw
        ?.split(',')
        ?.mapNotNull { it.trim().toIntOrNull()?.takeIf { id -> id > 0 } }
        .orEmpty()
