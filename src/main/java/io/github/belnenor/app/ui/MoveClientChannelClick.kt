package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Channel

/** Moves to the channel unless it is already the current one. */
internal class MoveClientChannelClick(
    private val selected: Boolean,
    private val onMove: (Int) -> Unit,
    private val channel: Ts3Channel,
) : () -> Unit {
    /**
     * Clicking the current channel's row does nothing, so no move is requested to the channel the
     * client is already in.
     */
    override fun invoke() {
        if (!selected) onMove(channel.id)
    }
}
