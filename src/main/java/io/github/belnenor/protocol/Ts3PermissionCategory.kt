/*
 * Five groups used to sort catalog permissions.
 */
package io.github.belnenor.protocol

enum class Ts3PermissionCategory { SERVER, CHANNEL, CLIENT, GROUP, FILE }
