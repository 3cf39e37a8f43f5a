/*
 * Builds a ServerDetailInfo from the state snapshot plus a connection-quality sample. The session
 * is read under sessionMutex, but the quality request runs after the lock is released. A fresh
 * sample is also stored through applyConnectionQualitySample; otherwise the last stored quality
 * values are used.
 */
package io.github.belnenor.app.service

import io.github.belnenor.protocol.ConnectionQualitySnapshot
import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.loadServerDetail(): ServerDetailInfo? {
    val sessionRef = sessionMutex.withLock { session } ?: return null
    val snap = mutableState.value.snapshot
    // Any exception from the request becomes null instead of failing the whole call.
    val fromRpc = runCatching { sessionRef.getConnectionQuality() }.getOrNull()
    if (fromRpc != null) applyConnectionQualitySample(fromRpc)
    val quality =
        fromRpc ?: mutableState.value.connectionQuality.let {
            ConnectionQualitySnapshot(it.pingMs, it.packetLossPercent, it.jitterMs)
        }
    // Takes the larger of the two counts, so 3 known participants against 5 reported online gives
    // 5.
    val currentUsers = maxOf(snap.participants.size, snap.serverClientsOnline)
    val maxUsers = snap.serverMaxClients.coerceAtLeast(0)
    val ipPort = buildString {
        val h = (mutableState.value.voiceHost ?: "").trim()
        val p = mutableState.value.voicePort ?: 0
        if (h.isNotEmpty()) {
            append(h)
            // The port is appended only within 1..65535, so a port of 0 leaves just the host.
            if (p in 1..65535) append(":").append(p)
        } else {
            append((mutableState.value.serverLabel ?: "").trim())
        }
    }.trim()
    // A negative uptime is treated as unknown.
    val uptimeSeconds = snap.serverUptimeSeconds?.takeIf { it >= 0 }
    return ServerDetailInfo(
        name = snap.serverName,
        host = ipPort,
        uptimeSeconds = uptimeSeconds,
        slotsOnline = currentUsers,
        slotsMax = maxUsers,
        pingMs = quality.pingMs,
        packetLossPercent = quality.packetLossPercent,
        codec = snap.serverCodec,
        region = snap.serverRegion,
        securityLevel = snap.serverSecurityLevel,
        platform = snap.serverPlatform,
        version = snap.serverVersion,
    )
}
