package io.github.belnenor.protocol

/** A server host and port; [explicitPort] tells whether the port was given explicitly. */
data class ParsedServerAddress(
    val host: String,
    val port: Int,
    val explicitPort: Boolean,
)
