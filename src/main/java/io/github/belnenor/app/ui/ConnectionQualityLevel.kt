package io.github.belnenor.app.ui

/**
 * Coarse connection-quality bucket.
 */
internal enum class ConnectionQualityLevel { GOOD, FAIR, POOR }
