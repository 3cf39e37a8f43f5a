/*
 * Immutable account view built by loadState. The defaults describe a logged-out account with no
 * roles.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.ForumPremiumLicense

data class GreenTeaAccountState(
    val loggedIn: Boolean = false,
    val username: String = "",
    val displayName: String = "",
    val premium: ForumPremiumLicense = ForumPremiumLicense(),
    val staff: Boolean = false,
    val staffTitle: String = "",
    val banned: Boolean = false,
    val profileUrl: String = "",
)
