/*
 * Reads client type and id from client list values, and treats every client as visible unless its
 * type is the query type.
 */
package io.github.belnenor.protocol

const val REGULAR_CLIENT_TYPE = 0
const val QUERY_CLIENT_TYPE = 1

fun parseClientListType(raw: String?): Int {
    // A missing or non-numeric type falls back to regular, so that client counts as visible.
    return raw?.toIntOrNull() ?: REGULAR_CLIENT_TYPE
}

fun parseClientListId(values: Map<String, String>): Int {
    return sequenceOf(values["clid"], values["client_id"], values["aclid"])
        .mapNotNull { raw -> raw?.toIntOrNull()?.takeIf { it > 0 } }
        .firstOrNull()
        ?: 0
}

fun isVisibleVoiceClient(clientType: Int): Boolean {
    return clientType != QUERY_CLIENT_TYPE
}
