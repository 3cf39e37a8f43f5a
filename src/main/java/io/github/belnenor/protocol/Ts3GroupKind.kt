/*
 * Tells whether a group belongs to the server or to a channel.
 */
package io.github.belnenor.protocol

enum class Ts3GroupKind { SERVER, CHANNEL }
