package io.github.belnenor.protocol

/**
 * Per-server GreenTeaSpeak / TeaSpeak handshake settings.
 *
 * @property enabled Master toggle (default false).
 *   When false → TeamSpeak handshake with empty forum data and badges.
 *   When true → TeaSpeak handshake with the configured auth method.
 */
data class GreenTeaSpeakOptions(
    val enabled: Boolean = false,
    val authMethod: Int = AUTH_TEAMSPEAK,
    val forumDataJson: String? = null,
    val forumDataSign: String? = null,
    /** Encoded badges sent as `client.badges`. */
    val clientBadgesEncoded: String? = null,
    /** Client version name used to pick the version profile. */
    val clientVersionName: String = "",
) {
    /**
     * Blank input returns this unchanged, so badges cannot be cleared this way. Stored values are
     * trimmed.
     */
    fun withClientBadges(encoded: String): GreenTeaSpeakOptions =
        if (encoded.trim().isEmpty()) this else copy(clientBadgesEncoded = encoded.trim())

    /**
     * These values are written as strings to client.auth_method. Only AUTH_TEAFORO sends forum
     * data.
     */
    companion object {
        /** ForumData (TeaForo). */
        const val AUTH_TEAFORO = 0
        /** TeamSpeak auth. */
        const val AUTH_TEAMSPEAK = 1
        /** Nickname auth. */
        const val AUTH_NICKNAME = 2
    }
}
