package io.github.belnenor.protocol

/**
 * GreenTeaSpeak instance license types, as advertised on the server.
 *
 * **NONE** means no license metadata.
 */
enum class GtsServerLicenseKind {
    /**
     * The parser never wraps NONE; it returns null instead.
     */
    NONE,
    NPG,
    CGL,
    AGHP,
}
