package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Channel

/** Applies the edited name, password and topic to the channel. */
suspend fun mainScreenConnectedContentEditChannel(onEditChannel: suspend (Int, String, String, String) -> Boolean, channel: Ts3Channel, name: String, password: String, topic: String) {
                            // The Boolean success result is ignored; channel.id selects which
                            // channel changes.
                            onEditChannel(channel.id, name, password, topic)
                        }
