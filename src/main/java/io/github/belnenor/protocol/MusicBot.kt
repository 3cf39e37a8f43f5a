package io.github.belnenor.protocol

/** True when [io.github.belnenor.protocol.MusicBots.isMusicBot] detects this client as a bot. */
val Ts3Participant.isMusicBot: Boolean
    get() = MusicBots.isMusicBot(this)
