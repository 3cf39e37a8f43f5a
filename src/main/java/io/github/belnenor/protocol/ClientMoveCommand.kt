/*
 * Assembles ts3j commands for moving, disconnecting and poking a client. It also has helpers that
 * check an outgoing clid string and read the client id from a map of whoami values.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.command.SingleCommand
import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter
import com.github.manevolent.ts3j.protocol.ProtocolRole
import com.github.manevolent.ts3j.util.Ts3Crypt

fun buildClientMoveCommand(
    channelId: Int,
    password: String,
    ownClientId: Int = 0,
): SingleCommand {
    require(channelId > 0) { "Invalid channel ID" }
    val command = SingleCommand("clientmove", ProtocolRole.CLIENT)
    command.add(CommandSingleParameter("cid", channelId.toString()))
    if (password.isNotBlank()) {
        // A non-blank password is sent only in its Ts3Crypt.hashPassword form, and a blank
        // password adds no cpw parameter.
        command.add(CommandSingleParameter("cpw", Ts3Crypt.hashPassword(password)))
    }
    // Kendi istemci kimliği biliniyorsa komuta eklenir.
    if (ownClientId > 0) {
        command.add(CommandSingleParameter("clid", ownClientId.toString()))
    }
    return command
}

fun buildClientDisconnectCommand(reason: String?): SingleCommand {
    val command = SingleCommand("clientdisconnect", ProtocolRole.CLIENT)
    val cleanReason = reason?.trim().orEmpty()
    if (cleanReason.isNotEmpty()) {
        // reasonid 8 and reasonmsg are added together, and only when the trimmed reason is
        // non-empty, so a null or blank reason sends a bare clientdisconnect.
        command.add(CommandSingleParameter("reasonid", "8"))
        command.add(CommandSingleParameter("reasonmsg", cleanReason))
    }
    return command
}

fun buildClientPokeCommand(clientId: Int, message: String): SingleCommand {
    require(clientId > 0) { "Invalid client ID" }
    val command = SingleCommand("clientpoke", ProtocolRole.CLIENT)
    command.add(CommandSingleParameter("clid", clientId.toString()))
    // Unlike the kick reason, an empty message is still sent, as an empty msg parameter.
    command.add(CommandSingleParameter("msg", message.trim().take(40)))
    return command
}

/**
 * Yalnızca rakamlardan oluşan ve sıfırdan büyük bir clid geçerli sayılır.
 */
fun isValidOutgoingClid(raw: String?): Boolean {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) {
        return false
    }
    // Signs and inner spaces fail here, so "+5" and "-3" are rejected before any parsing.
    if (!t.all { it.isDigit() }) {
        return false
    }
    // An all-digit string too long for Int parses to null and returns false, and "0" fails the
    // positive check.
    return t.toIntOrNull()?.let { it > 0 } == true
}

/**
 * clid, client_id ve aclid sırasıyla denenir; ilk pozitif değer döner, yoksa 0.
 */
fun parseWhoamiClientId(values: Map<String, String>): Int {
    // Non-numeric and non-positive values are skipped, so clid "0" with client_id "17" gives 17.
    return sequenceOf(values["clid"], values["client_id"], values["aclid"])
        .mapNotNull { raw -> raw?.toIntOrNull()?.takeIf { it > 0 } }
        .firstOrNull()
        ?: 0
}
