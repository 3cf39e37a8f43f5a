package io.github.belnenor.app.service

/**
 * How the microphone opens: while push-to-talk is held, on voice activity, always, or never.
 */
enum class MicrophoneMode { PUSH_TO_TALK, VOICE_ACTIVATION, CONTINUOUS, OFF }
