package io.github.belnenor.app.protocol

/**
 * Best-effort staff/ban flags parsed from forum account data.
 */
data class ForumAccountRoles(
    val staff: Boolean = false,
    val banned: Boolean = false,
    val title: String? = null,
) {
    /**
     * True if either bit is set. A title alone does not count.
     */
    val hasAny: Boolean get() = staff || banned

    /** Non-null when the account has a non-blank title and the staff bit is set. */
    val staffTitle: String?
        get() = title?.takeIf { staff && it.isNotBlank() }
}
