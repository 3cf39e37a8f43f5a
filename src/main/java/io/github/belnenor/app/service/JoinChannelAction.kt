/*
 * Runs one debounced channel switch and records its outcome in the service's shared state. The
 * token must still equal service.joinGeneration at every checkpoint, or this run stands down so
 * only the newest request takes effect. joinMutex serializes joins, and sessionMutex covers only
 * picking the client. Failures clear switchingChannelId and show channelError only while still
 * connected with a live session.
 */
package io.github.belnenor.app.service

import android.os.SystemClock
import io.github.belnenor.app.R
import io.github.belnenor.protocol.ChannelSwitchPolicy
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.Ts3SessionClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal class JoinChannelAction(
    private val token: Int,
    private val service: TeamSpeakService,
    private val channelId: Int,
    private val password: String?
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Waiting first means rapid taps cause one join; a newer request during the wait changes
        // the generation and this run returns.
        delay(ChannelSwitchPolicy.DEBOUNCE_MS)
        if (token != service.joinGeneration.get()) {
            return
        }
        runCatching {
            service.joinMutex.withLock {
                // Checked again under each lock, since a newer request may have moved the
                // generation while this one waited.
                if (token == service.joinGeneration.get()) {
                    // The session lock is only held while picking the client; the join itself runs outside it.
                    val session: Ts3SessionClient? = service.sessionMutex.withLock {
                        if (token != service.joinGeneration.get()) {
                            null
                        } else {
                            // An error thrown here lands in onFailure, which normally clears the
                            // switch quietly because the phase check there also fails.
                            if (service.mutableState.value.status.phase != ConnectionPhase.CONNECTED) {
                                error(service.getString(R.string.error_not_connected))
                            }
                            service.session ?: error(service.getString(R.string.error_not_connected))
                        }
                    }
                    if (session != null) {
                        session.noteChannelSwitchStarting()
                        session.joinChannel(channelId = channelId, password = password.orEmpty())
                        // A join that was superseded while running does not overwrite lastChannel
                        // or the stored password.
                        if (token == service.joinGeneration.get()) {
                            service.lastChannel = TeamSpeakService.ChannelTarget(channelId, password)
                            service.rememberChannelPassword(channelId, password)
                            service.lastChannelSwitchAtMs.set(SystemClock.elapsedRealtime())
                            service.mutableState.update { state ->
                                state.copy(channelError = null)
                            }
                        }
                    }
                }
            }
            // switchingChannelId stays set through a quiet period after the join, then clears
            // unless a newer request took over.
            delay(ChannelSwitchPolicy.JOIN_QUIET_MS)
            if (token != service.joinGeneration.get()) {
                return
            }
            service.mutableState.update { state ->
                state.copy(switchingChannelId = null)
            }
        }.onFailure { error ->
            if (token != service.joinGeneration.get()) {
                // The newer request owns the state, so a superseded one reports nothing.
                return
            }
            // Errors while disconnected, without a session, or from a stale disconnect clear the
            // switch quietly; others show as channelError.
            if (
                service.mutableState.value.status.phase != ConnectionPhase.CONNECTED ||
                service.session == null ||
                service.isStaleDisconnectJoinError(error)
            ) {
                service.mutableState.update { state ->
                    state.copy(switchingChannelId = null)
                }
            } else {
                // Example: a rejected join while connected clears the switch and shows
                // error_switch_channel_failed with conciseMessage's text.
                service.mutableState.update { state ->
                    state.copy(
                        switchingChannelId = null,
                        channelError = service.getString(
                            R.string.error_switch_channel_failed,
                            service.conciseMessage(error)
                        )
                    )
                }
            }
        }
    }
}
