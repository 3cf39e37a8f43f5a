package io.github.belnenor.app.identity

/** One TS3 identity kept for a server, as the identity manager lists it. */
data class IdentityProfileSummary(
    val id: String,
    val label: String,
    val securityLevel: Int,
    val selected: Boolean,
)
