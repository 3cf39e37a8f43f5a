package io.github.belnenor.protocol

/** Client platform, version and signature sent in the handshake. */
data class GreenTeaSpeakVersionProfile(
    val platform: String,
    val version: String,
    val sign: String,
    val displayName: String = version,
)
