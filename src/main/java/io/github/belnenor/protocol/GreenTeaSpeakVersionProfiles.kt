package io.github.belnenor.protocol

import com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket

/**
 * Version profiles tried by [GreenTeaSpeakConnecting.handshakeAttempts]. Signs are left empty: no
 * version signature ships with the app.
 */
object GreenTeaSpeakVersionProfiles {
    /** The TeamSpeak client version the legacy ClientInitData also reports. */
    val teamspeakPrimary = GreenTeaSpeakVersionProfile(platform = "Android", version = "3.6.0", sign = "")

    val teamspeakChain: List<GreenTeaSpeakVersionProfile> = listOf(teamspeakPrimary)

    /** A blank name falls back to [GtsAndroidVersion.NAME]. */
    fun primary(clientVersionName: String): GreenTeaSpeakVersionProfile =
        GreenTeaSpeakVersionProfile(
            platform = "Android",
            version = clientVersionName.trim().ifEmpty { GtsAndroidVersion.NAME },
            sign = "",
        )

    fun connectChain(clientVersionName: String): List<GreenTeaSpeakVersionProfile> =
        listOf(primary(clientVersionName))

    val liveProbeConnectChain: List<GreenTeaSpeakVersionProfile>
        get() = connectChain("")

    /** Writes the profile to `client.version_platform`, `client.version_string` and `client.version_sign`. */
    fun apply(client: LocalTeamspeakClientSocket, profile: GreenTeaSpeakVersionProfile) {
        client.setOption("client.version_platform", profile.platform)
        client.setOption("client.version_string", profile.version)
        client.setOption("client.version_sign", profile.sign)
    }
}
