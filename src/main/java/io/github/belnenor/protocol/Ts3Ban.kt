/*
 * Holds one ban record and derives a display label, permanence and an optional expiry time from
 * its fields.
 */
package io.github.belnenor.protocol

data class Ts3Ban(
    val id: Int,
    val ip: String = "",
    val name: String = "",
    val uniqueId: String = "",
    val lastNickname: String = "",
    val reason: String = "",
    val invokerName: String = "",
    val createdAtEpochMs: Long = 0L,
    val durationSeconds: Long = 0L,
    val enforcements: Int = 0,
) {
    /**
     * Takes the first non-blank of nickname, name, unique id and ip; if all are blank, id 7 gives
     * "#7".
     */
    val displayName: String
        get() = lastNickname.ifBlank { name }
            .ifBlank { uniqueId }
            .ifBlank { ip }
            .ifBlank { "#$id" }

    val isPermanent: Boolean
        get() = durationSeconds <= 0L

    val expiresAtEpochMs: Long?
        get() = if (isPermanent || createdAtEpochMs <= 0L) {
            null
        } else {
            // A ban created at 1000 ms lasting 60 s expires at 61000 ms; an unset creation time
            // gives null.
            createdAtEpochMs + durationSeconds * 1_000L
        }
}
