package io.github.belnenor.app.settings

import java.util.UUID

/**
 * A constructor call without an id always gets a new random UUID.
 */
data class FavoriteContact(
    val id: String = UUID.randomUUID().toString(),
    val uniqueId: String,
    val nickname: String,
) {
    /** Trimmed nickname, or the trimmed unique id when the nickname is blank. */
    val displayName: String
        get() = nickname.trim().ifBlank { uniqueId.trim() }

    /**
     * Trims only uniqueId and nickname; the id is kept unchanged.
     */
    fun normalized(): FavoriteContact =
        copy(
            uniqueId = uniqueId.trim(),
            nickname = nickname.trim(),
        )
}
