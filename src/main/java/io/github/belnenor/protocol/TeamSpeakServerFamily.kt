package io.github.belnenor.protocol

/** TeamSpeak server platform family for protocol behavior. */
enum class TeamSpeakServerFamily {
    NONE,
    TS3,
    TS6,
}
