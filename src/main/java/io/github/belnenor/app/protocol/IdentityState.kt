package io.github.belnenor.app.protocol

/** State of the identity handshake */
enum class IdentityState { IDLE, CHALLENGE_RECEIVED, PROOF_CREATED }
