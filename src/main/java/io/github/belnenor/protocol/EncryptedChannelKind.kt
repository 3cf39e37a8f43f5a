package io.github.belnenor.protocol

/** Nonce namespaces for the two post-shared-secret encrypted channels. */
enum class EncryptedChannelKind { VOICE, COMMAND }
