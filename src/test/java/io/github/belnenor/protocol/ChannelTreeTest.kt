/*
 * Checks ChannelTree.flatten, which turns an unordered channel list into rows with depths. Also
 * covers the HiddenChannels rules and SessionSnapshotStore's client count per channel. Each
 * channel's order value is the id of the sibling just above it, 0 for the first. The lists are
 * passed shuffled, so the output order comes only from these links and the parent ids.
 */
package io.github.belnenor.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The channel tree the UI lists: sibling order, depth, hidden channels and client counts. */
class ChannelTreeTest {
    private fun channel(id: Int, parentId: Int, order: Int, name: String = "Channel $id") =
        Ts3Channel(id, parentId, order, name, maxUsers = 0, hasPassword = false, isSubscribed = true)

    /**
     * Root chain: lobby first (0), talk after 1, games after 3, hidden after 2, giving 1, 3, 2, 5.
     */
    private val lobby = channel(1, 0, 0)
    private val games = channel(2, 0, 3)
    private val talk = channel(3, 0, 1)
    private val sub = channel(4, 3, 0)
    /**
     * This name marks the channel as hidden.
     */
    private val hidden = channel(5, 0, 2, name = "\u200B ")
    private val secret = channel(6, 5, 0)
    private val all = listOf(games, secret, sub, hidden, talk, lobby)

    private fun List<ChannelRow>.ids() = map { it.channel.id to it.depth }

    @Test
    fun siblingsFollowTheirOrderChainWithChildrenBelowTheirParent() {
        // sub (4) follows its parent talk at depth 1, before games.
        assertEquals(listOf(1 to 0, 3 to 0, 4 to 1, 2 to 0), ChannelTree.flatten(listOf(games, sub, talk, lobby)).ids())
    }

    @Test
    fun hiddenChannelsAndTheirSubtreeAreLeftOutUnlessTheClientMaySeeThem() {
        assertEquals(listOf(1, 3, 4, 2), ChannelTree.flatten(all).map { it.channel.id })
        // Shown, the hidden channel and its child come last because hidden's order points at
        // games.
        assertEquals(listOf(1 to 0, 3 to 0, 4 to 1, 2 to 0, 5 to 0, 6 to 1), ChannelTree.flatten(all, canSeeHidden = true).ids())
        // The own channel stays even below a hidden parent; it then stands as a root.
        assertEquals(6 to 0, ChannelTree.flatten(all, currentChannelId = 6).ids().last())
        // One grant of this permission with value 1 is enough to see hidden channels.
        assertTrue(HiddenChannels.canSeeHidden(listOf(Ts3PermissionGrant("b_channel_ignore_view_power", 1))))
    }

    @Test
    fun anUnknownCurrentChannelGetsAPlaceholderRow() {
        // Channel 9 is not in the list, so a placeholder row is appended at depth 0 with a
        // hidden-style name.
        val last = ChannelTree.flatten(listOf(lobby), currentChannelId = 9).last()
        assertEquals(9 to 0, last.channel.id to last.depth)
        assertTrue(HiddenChannels.isHiddenName(last.channel.name))
    }

    @Test
    fun snapshotCountsClientsPerChannel() {
        val store = SessionSnapshotStore()
        store.replaceChannels(listOf(lobby, talk))
        // Clients 10 and 11 sit in channel 1 and client 12 in channel 3, giving counts 2 and 1.
        listOf(10 to 1, 11 to 1, 12 to 3).forEach { (id, ch) -> store.putParticipant(Ts3Participant(id, ch, "n$id", false, false, false)) }
        assertEquals(mapOf(1 to 2, 3 to 1), store.snapshot().channels.associate { it.id to it.clientCount })
    }
}
