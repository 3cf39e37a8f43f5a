/*
 * Calls the delete callback with the channel's id and discards the Boolean it returns.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Channel

internal class DeleteChannelAction(
    private val onDeleteChannel: suspend (Int) -> Boolean,
    private val channel: Ts3Channel,
) {
    suspend operator fun invoke() {
        onDeleteChannel(channel.id)
    }
}
