/*
 * Groups six boolean capability flags, each false unless set, into an immutable value compared by
 * data-class equality.
 */
package io.github.belnenor.protocol

data class ServerCapabilities(
    val isServerAdmin: Boolean = false,
    val canKick: Boolean = false,
    val canBan: Boolean = false,
    val canManageGroups: Boolean = false,
    val canManageChannels: Boolean = false,
    val canEditServer: Boolean = false
)
