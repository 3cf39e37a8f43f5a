/*
 * Holds a poke's sender id, sender name and message text.
 */
package io.github.belnenor.protocol

data class ClientPokeNotification(
    val invokerId: Int,
    val invokerName: String,
    val message: String,
)
