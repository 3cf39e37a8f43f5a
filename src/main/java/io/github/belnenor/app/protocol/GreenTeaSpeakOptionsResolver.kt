package io.github.belnenor.app.protocol

import io.github.belnenor.protocol.GreenTeaSpeakConnecting
import io.github.belnenor.protocol.GreenTeaSpeakOptions
import io.github.belnenor.protocol.ServerConfig

/**
 * Resolves GreenTeaSpeak connection options from the server config and a verified forum session.
 */
object GreenTeaSpeakOptionsResolver {
    /** True for hosts that look like official GreenTeaSpeak servers. */
    fun isOfficialGreenTeaHost(host: String): Boolean {
        val normalized = host.trim().lowercase()
        if (normalized.isEmpty()) {
            return false
        }
        return normalized.contains("greenteaspeak") ||
            normalized == "203.0.113.10"
    }

    /**
     * Resolves connection options. On official hosts a verified forum session or the configured
     * forum credentials are used; otherwise the TeamSpeak license method is used.
     */
    fun resolve(config: ServerConfig, forumSession: ForumSession? = null): GreenTeaSpeakOptions {
        val forumSessionData = verifiedHandshakeSession(forumSession)
        if (
            config.allowVanillaTeamSpeak &&
            !GreenTeaSpeakConnecting.isKnownGreenTeaSpeakHost(config.host)
        ) {
            return GreenTeaSpeakOptions(enabled = false)
        }
        val useGreenTea = shouldUseGreenTeaSpeak(config, forumSessionData != null)

        if (!useGreenTea) {
            return GreenTeaSpeakOptions(enabled = false)
        }

        val isOfficialTeaForoHost = isOfficialGreenTeaHost(config.host)
        // Prefer an already verified forum session on official hosts.
        if (isOfficialTeaForoHost && forumSessionData != null) {
            return teaforoOptions(forumSessionData)
        }

        val username = config.forumUsername?.trim().orEmpty()
        val password = config.forumPassword.orEmpty()
        // Otherwise log in with the configured forum credentials; fall back to TeamSpeak on failure.
        if (isOfficialTeaForoHost && username.isNotEmpty() && password.isNotEmpty() && forumSession != null) {
            val options = runCatching {
                teaforoOptions(forumSession.login(username, password))
            }.getOrElse { return teamspeakOptions() }

            return options
        }

        return teamspeakOptions()
    }

    /** Returns the current forum session only when its handshake proof is fresh and its signature verifies. */
    internal fun verifiedHandshakeSession(forumSession: ForumSession?): ForumSessionData? {
        if (forumSession == null) return null
        val session = forumSession.currentSession() ?: return null
        if (!forumSession.isHandshakeProofFresh()) return null
        if (session.rawData.isBlank() || session.sign.isBlank()) return null
        if (!ForumTeaForoSignVerifier.verifyForumData(session.rawData, session.sign)) {
            forumSession.dropHandshakeProof()
            return null
        }
        return session
    }

    private fun teaforoOptions(stored: ForumSessionData): GreenTeaSpeakOptions = GreenTeaSpeakOptions(
        enabled = true,
        authMethod = 0,
        forumDataJson = stored.dataJson(),
        forumDataSign = stored.dataSign(),
    )

    private fun teamspeakOptions(): GreenTeaSpeakOptions = GreenTeaSpeakOptions(
        enabled = true,
        authMethod = 1,
        forumDataJson = null,
        forumDataSign = null,
    )

    private fun shouldUseGreenTeaSpeak(config: ServerConfig, hasForumSession: Boolean): Boolean {
        if (config.greenTeaSpeak.enabled) {
            return true
        }
        if (hasForumSession) {
            return true
        }
        if (
            config.forumUsername?.trim()?.isNotEmpty() == true &&
            !config.forumPassword.isNullOrEmpty()
        ) {
            return true
        }
        return GreenTeaSpeakConnecting.isGreenTeaSpeakHost(config.host)
    }
}
