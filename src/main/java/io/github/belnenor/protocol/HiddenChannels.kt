/*
 * Treats a channel as hidden when its name is empty after removing a set of invisible Unicode
 * characters and trimming. Such channels and their subtrees are dropped from a channel list unless
 * the own client's permissions or groups allow seeing them. visibleName is the basis for
 * isHiddenName and displayName. visibleInTree applies isHiddenName to each channel, then walks the
 * children breadth-first, using a map of children grouped by parent id.
 */
package io.github.belnenor.protocol

/**
 * Channels with blank names (TeamSpeak "hidden" channels using invisible Unicode chars).
 */
object HiddenChannels {

    private val INVISIBLE_NAME_CHARS =
        Regex("[\\u00A0\\u00AD\\u034F\\u061C\\u115F\\u1160\\u17B4\\u17B5\\u180E\\u2000-\\u200F\\u2028-\\u202F\\u205F-\\u206F\\u3000\\u2060-\\u2064\\uFEFF\\uFFF9-\\uFFFB]")

    fun visibleName(rawName: String): String =
        rawName.replace(INVISIBLE_NAME_CHARS, "").trim()

    fun isHiddenName(rawName: String): Boolean = visibleName(rawName).isEmpty()

    fun displayName(rawName: String, hiddenLabel: String): String =
        visibleName(rawName).ifEmpty { hiddenLabel }

    /**
     * The blank name makes isHiddenName true for a placeholder, so it counts as hidden until real
     * channel data replaces it.
     */
    fun placeholder(id: Int): Ts3Channel =
        Ts3Channel(
            id = id,
            parentId = 0,
            order = -1,
            name = "",
            maxUsers = 0,
            hasPassword = false,
            isSubscribed = false,
        )

    /**
     * Whether this connection may see hidden (blank-name) channel subtrees in the tree.
     * Based on own client permissions / groups, not channel contents.
     */
    fun canSeeHidden(
        ownPermissions: Collection<Ts3PermissionGrant> = emptyList(),
        ownGroupIds: Collection<Int> = emptyList(),
        groups: Collection<Ts3ServerGroup> = emptyList(),
    ): Boolean {
        // Either named permission is enough; otherwise rights derived from the permissions are
        // checked, and only last admin group membership, which is false when no own group ids are
        // given.
        if (Ts3PermissionSet.granted(
                ownPermissions,
                "b_channel_ignore_view_power",
                "b_channel_ignore_description_view_power",
            )
        ) return true
        if (ownPermissions.isNotEmpty()) {
            val rights = ServerRights.fromPermissions(ownPermissions)
            if (rights.isServerAdmin || rights.canManageChannels) return true
        }
        return ownGroupIds.any { it in ServerRights.adminGroupIds(groups) }
    }

    /**
     * Drops hidden (blank-name) channels and their descendants from a channel tree
     * unless [canSeeHidden]. The current channel is never hidden.
     */
    fun visibleInTree(
        channels: List<Ts3Channel>,
        currentChannelId: Int? = null,
        canSeeHidden: Boolean = false,
    ): List<Ts3Channel> {
        if (canSeeHidden || channels.isEmpty()) return channels
        // The current channel never becomes a hidden root, even if its name is blank.
        val hiddenRoots = channels.filter { channel ->
            isHiddenName(channel.name) && (currentChannelId == null || channel.id != currentChannelId)
        }.map { it.id }.toSet()
        if (hiddenRoots.isEmpty()) return channels

        val childrenByParent = channels.groupBy { it.parentId }
        val hiddenIds = hiddenRoots.toMutableSet()
        val queue = ArrayDeque(hiddenRoots)
        while (queue.isNotEmpty()) {
            val parentId = queue.removeFirst()
            for (child in childrenByParent[parentId].orEmpty()) {
                // Skipping the current channel also stops the walk through it: with hidden root 3,
                // child 4 (current) and grandchild 5, only 3 is dropped.
                if (currentChannelId != null && child.id == currentChannelId) continue
                // add returns false for an id already collected, so each channel is queued at most
                // once, even if parent ids form a loop.
                if (hiddenIds.add(child.id)) queue.addLast(child.id)
            }
        }

        return channels.filterNot { it.id in hiddenIds }
    }
}
