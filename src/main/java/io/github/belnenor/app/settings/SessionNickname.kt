/*
 * Picks a nickname: a logged-in account's display name, or its username if that is blank, then the
 * entered text, then FALLBACK, taking the first that survives sanitize.
 */
package io.github.belnenor.app.settings

internal object SessionNickname {
    const val FALLBACK = "GreenTea Android"

    fun fromAccount(
        account: GreenTeaAccountState?,
        enteredNickname: String,
    ): String = choose(
        forumName = account?.takeIf { it.loggedIn }?.let { loaded -> loaded.displayName.ifBlank { loaded.username } },
        enteredNickname = enteredNickname,
    )

    fun choose(
        forumName: String?,
        enteredNickname: String,
    ): String =
        sanitize(forumName.orEmpty())
            ?: sanitize(enteredNickname)
            ?: FALLBACK

    /**
     * Whitespace is collapsed and the text is cut to 30 characters, so "  ab\tcd " gives "ab cd".
     * "ab" is too short and yields null.
     */
    private fun sanitize(raw: String): String? {
        val cleaned = raw
            .replace("[\\r\\n\\t]".toRegex(), " ")
            .trim()
            .replace("\\s+".toRegex(), " ")
            .take(MAX_LENGTH)
            .trim()
        return cleaned.takeIf { it.length in MIN_LENGTH..MAX_LENGTH }
    }

    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 30
}
