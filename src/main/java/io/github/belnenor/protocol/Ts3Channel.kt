package io.github.belnenor.protocol

/**
 * One channel of the server's tree. [order] is TS3 `channel_order`: the id of the sibling this
 * channel sorts after (0 = first). [clientCount] is filled from the participants by
 * [SessionSnapshotStore].
 */
data class Ts3Channel(
    val id: Int,
    val parentId: Int,
    val order: Int,
    val name: String,
    val maxUsers: Int,
    val hasPassword: Boolean,
    val isSubscribed: Boolean,
    val clientCount: Int = 0,
    val iconId: Long = 0,
    val isDefault: Boolean = false,
)

/** A channel of the flattened tree with its nesting depth (roots are 0). */
data class ChannelRow(val channel: Ts3Channel, val depth: Int)
