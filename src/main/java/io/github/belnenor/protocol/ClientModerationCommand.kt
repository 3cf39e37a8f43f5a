/*
 * Builds ts3j client-role commands for kicking a client, toggling a client flag and filing a
 * complaint. Each builder checks its id with require, so a non-positive id throws
 * IllegalArgumentException before any command is created.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.command.SingleCommand
import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter
import com.github.manevolent.ts3j.protocol.ProtocolRole

fun buildClientKickCommand(
    clientId: Int,
    fromChannel: Boolean,
    reason: String = "",
): SingleCommand {
    require(clientId > 0) { "Invalid client ID" }
    val command = SingleCommand("clientkick", ProtocolRole.CLIENT)
    command.add(CommandSingleParameter("clid", clientId.toString()))
    // fromChannel picks reasonid 4; otherwise reasonid 5 is sent.
    command.add(CommandSingleParameter("reasonid", if (fromChannel) "4" else "5"))
    val cleanReason = reason.trim()
    if (cleanReason.isNotEmpty()) {
        // The trimmed reason is capped at 40 characters, and the reasonmsg parameter is left out
        // entirely when the reason is blank.
        command.add(CommandSingleParameter("reasonmsg", cleanReason.take(40)))
    }
    return command
}

fun buildClientEditFlagCommand(
    clientId: Int,
    flag: String,
    enabled: Boolean,
): SingleCommand {
    require(clientId > 0) { "Invalid client ID" }
    require(flag.isNotBlank()) { "Invalid client flag" }
    val command = SingleCommand("clientedit", ProtocolRole.CLIENT)
    command.add(CommandSingleParameter("clid", clientId.toString()))
    // The caller's flag string becomes the parameter name as given, so enabled true sends <flag>=1
    // and false sends <flag>=0.
    command.add(CommandSingleParameter(flag, if (enabled) "1" else "0"))
    return command
}

fun buildComplainAddCommand(
    databaseId: Int,
    message: String,
): SingleCommand {
    require(databaseId > 0) { "Invalid client database id" }
    val command = SingleCommand("complainadd", ProtocolRole.CLIENT)
    command.add(CommandSingleParameter("tcldbid", databaseId.toString()))
    // The message is trimmed and cut to 200 characters, and a blank result becomes a single space,
    // so the message parameter is never empty.
    val cleanMessage = message.trim().take(200).ifBlank { " " }
    command.add(CommandSingleParameter("message", cleanMessage))
    return command
}
