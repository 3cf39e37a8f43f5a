/*
 * Writes host, handshake, authentication, badge, proxy and version options onto a
 * LocalTeamspeakClientSocket, and builds the ordered list of handshake and profile pairs to try
 * when connecting. configure picks TeaSpeak or TeamSpeak settings from options.enabled and applies
 * a profile from GreenTeaSpeakVersionProfiles. configureProxy is a separate call.
 * handshakeAttempts puts TeamSpeak first only for hosts that miss the marker list, and only when
 * vanilla fallback is allowed.
 */
package io.github.belnenor.protocol

/**
 * Option keys set on [com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket].
 *
 * Keys:
 * - `client.handshake` — `teaspeak` or `teamspeak`
 * - `client.auth_method` — see [GreenTeaSpeakOptions] auth constants
 * - `client.forum_data` / `client.forum_sign` — TeaForo auth (auth_method=0)
 * - `client.badges` — encoded badge string
 * - `greenteaspeak.host` — trimmed target host
 */
object GreenTeaSpeakConnecting {
    const val OPTION_HANDSHAKE = "client.handshake"
    const val OPTION_AUTH_METHOD = "client.auth_method"
    const val OPTION_HOST = "greenteaspeak.host"
    const val OPTION_PROXY_HOST = "connect.proxy.host"
    const val OPTION_PROXY_PORT = "connect.proxy.port"
    const val OPTION_PROXY_USERNAME = "connect.proxy.username"
    const val OPTION_PROXY_PASSWORD = "connect.proxy.password"

    const val HANDSHAKE_TEASPEAK = "teaspeak"
    const val HANDSHAKE_TEAMSPEAK = "teamspeak"

    @JvmStatic
    fun isTeaSpeakHandshake(mode: String?): Boolean =
        !HANDSHAKE_TEAMSPEAK.equals(mode?.trim(), ignoreCase = true)

    /** Sets `client.version_string` when the trimmed name is not empty. */
    @JvmStatic
    fun applyClientVersion(client: com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket, clientVersionName: String) {
        val label = clientVersionName.trim()
        if (label.isNotEmpty()) {
            client.setOption("client.version_string", label)
        }
    }

    @JvmStatic
    fun configureProxy(client: com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket, config: ServerConfig) {
        // With no proxy configured, no proxy option is set on the client.
        val proxy = config.proxyConfig() ?: return
        client.setOption(OPTION_PROXY_HOST, proxy.host)
        client.setOption(OPTION_PROXY_PORT, proxy.port)
        // Credentials are written only with a non-blank username, and then the password is written
        // too, even when it is empty.
        if (proxy.username.isNotBlank()) {
            client.setOption(OPTION_PROXY_USERNAME, proxy.username)
            client.setOption(OPTION_PROXY_PASSWORD, proxy.password)
        }
    }

    @JvmStatic
    fun configure(
        client: com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket,
        options: GreenTeaSpeakOptions,
        host: String,
    ) {
        // The host is stored trimmed in both branches.
        client.setOption(OPTION_HOST, host.trim())
        if (options.enabled) {
            client.setOption(OPTION_HANDSHAKE, HANDSHAKE_TEASPEAK)
            client.setOption(OPTION_AUTH_METHOD, options.authMethod.toString())
            // Both forum keys are set in every branch, with an empty string for other auth methods
            // or null values.
            if (options.authMethod == GreenTeaSpeakOptions.AUTH_TEAFORO) {
                client.setOption("client.forum_data", options.forumDataJson ?: "")
                client.setOption("client.forum_sign", options.forumDataSign ?: "")
            } else {
                client.setOption("client.forum_data", "")
                client.setOption("client.forum_sign", "")
            }
            client.setOption("client.badges", options.clientBadgesEncoded ?: "")
            GreenTeaSpeakVersionProfiles.apply(
                client,
                GreenTeaSpeakVersionProfiles.primary(options.clientVersionName),
            )
            // Runs after the profile is applied, so a non-empty version name is written last.
            applyClientVersion(client, options.clientVersionName)
        } else {
            client.setOption(OPTION_HANDSHAKE, HANDSHAKE_TEAMSPEAK)
            // Matches GreenTeaSpeakOptions.AUTH_TEAMSPEAK.
            client.setOption(OPTION_AUTH_METHOD, "1")
            client.setOption("client.forum_data", "")
            client.setOption("client.forum_sign", "")
            client.setOption("client.badges", "")
            GreenTeaSpeakVersionProfiles.apply(
                client,
                GreenTeaSpeakVersionProfiles.teamspeakPrimary,
            )
        }
    }

    /**
     * Each entry is matched as a substring of the lowercased host.
     */
    private val KNOWN_HOST_MARKERS =
        listOf(
            "greenteaspeak",
            "host-one.example",
            "host-two.example",
            "203.0.113.10",
            "203.0.113.11",
            "203.0.113.12",
        )

    @JvmStatic
    fun isGreenTeaSpeakHost(host: String): Boolean = host.trim().isNotEmpty()

    @JvmStatic
    fun isKnownGreenTeaSpeakHost(host: String): Boolean {
        val h = host.trim().lowercase()
        if (h.isEmpty()) return false
        // A host that contains a marker anywhere matches, so a subdomain or a longer name also
        // counts as known.
        return KNOWN_HOST_MARKERS.any { h.contains(it) }
    }

    /** Handshake + profile attempts; TeamSpeak profiles go first when vanilla fallback is allowed for an unknown host. */
    fun handshakeAttempts(
        host: String,
        allowVanillaTeamSpeak: Boolean,
        liveProbe: Boolean = false,
        clientVersionName: String = "",
    ): List<Pair<String, GreenTeaSpeakVersionProfile>> {
        // A live probe ignores the host, the vanilla flag and the version name, and tries only
        // TeaSpeak handshakes.
        if (liveProbe) {
            return GreenTeaSpeakVersionProfiles.liveProbeConnectChain.map {
                HANDSHAKE_TEASPEAK to it
            }
        }
        val teaspeak = GreenTeaSpeakVersionProfiles
            .connectChain(clientVersionName)
            .map { HANDSHAKE_TEASPEAK to it }
        // With the flag true and an unmatched host, the result is the TeamSpeak chain followed by
        // the TeaSpeak chain. A known host gets the TeaSpeak chain only.
        if (allowVanillaTeamSpeak && !isKnownGreenTeaSpeakHost(host)) {
            val ts = GreenTeaSpeakVersionProfiles.teamspeakChain.map { HANDSHAKE_TEAMSPEAK to it }
            return ts + teaspeak
        }
        return teaspeak
    }
}
