/*
 * Packages one call to connectedSessionControlsContent as a value of type (Composer, Int) -> Unit.
 * The constructor captures the service state, click callbacks, feature flags, counts and sizes,
 * and invoke replays the call with whatever composer and changed value its caller supplies.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composer
import io.github.belnenor.app.service.TeamSpeakServiceState

/**
 * Every field is a read-only val, so new values for any of them require building a new instance.
 */
internal class ConnectedSessionControlsContentLambda(
    private val state: TeamSpeakServiceState,
    private val onMicrophoneClick: () -> Unit,
    private val onSpeakerClick: () -> Unit,
    private val onOpenChat: () -> Unit,
    private val onOpenPrivateChats: () -> Unit,
    private val onOpenWhisperLists: () -> Unit,
    private val onOpenBookmarks: () -> Unit,
    private val onOpenFileBrowser: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onDisconnect: () -> Unit,
    private val chatEnabled: Boolean,
    private val whisperEnabled: Boolean,
    private val isTalking: Boolean,
    private val isConnected: Boolean,
    private val liveStreamCount: Int,
    private val hasPrivateChats: Boolean,
    private val onClosePrivateChat: () -> Unit,
    private val onSelectPrivateChat: (Int) -> Unit,
    private val onCloseAll: () -> Unit,
    private val iconSize: Int,
    private val spacing: Int,
    private val unreadCount: Int,
) : Function2<Composer, Int, Unit> {
    // Re-runs the session controls content with all captured arguments.
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Arguments pass in constructor order, then composer and changed unchanged; many are
        // same-typed () -> Unit callbacks or Ints, so swapping two would still compile but wire
        // the wrong action or size.
        connectedSessionControlsContent(state, onMicrophoneClick, onSpeakerClick, onOpenChat, onOpenPrivateChats, onOpenWhisperLists, onOpenBookmarks, onOpenFileBrowser, onOpenSettings, onDisconnect, chatEnabled, whisperEnabled, isTalking, isConnected, liveStreamCount, hasPrivateChats, onClosePrivateChat, onSelectPrivateChat, onCloseAll, iconSize, spacing, unreadCount, composer, changed)
    }

}
