/*
 * Captures a participant, their muted, ignored and permission flags, optional audio settings and
 * every dialog callback, then acts as a (Composer, Int) -> Unit function. This lets the dialog
 * body be passed wherever a composable function value is expected. Fields never change after
 * construction, so repeated invocations make the same call, and only the composer and changedFlags
 * vary. A null audioSettings is forwarded as null.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composer
import io.github.belnenor.app.service.ParticipantAudioSettings

// Composer lambda that calls the participant dialog content with the captured arguments.
class ParticipantDialogContentLambda(
  private val participant: io.github.belnenor.protocol.Ts3Participant,
  private val isMuted: Boolean,
  private val audioSettings: ParticipantAudioSettings?,
  private val canKick: Boolean,
  private val canBan: Boolean,
  private val canMove: Boolean,
  private val onMute: () -> Unit,
  private val onUnmute: () -> Unit,
  private val onKick: () -> Unit,
  private val onBan: () -> Unit,
  private val onMove: () -> Unit,
  private val onPoke: () -> Unit,
  private val onVolumeChange: (Float) -> Unit,
  private val onPanChange: (Float) -> Unit,
  private val onSelectGroup: () -> Unit,
  private val onRemoveGroup: () -> Unit,
  private val onOpenChat: () -> Unit,
  private val onSendMessage: () -> Unit,
  private val isIgnored: Boolean,
  private val onIgnore: () -> Unit,
  private val onUnignore: () -> Unit,
  private val onOpenProfile: () -> Unit,
  private val onShowInfo: () -> Unit,
  private val onBlock: () -> Unit,
  private val onUnblock: () -> Unit,
  private val onClose: () -> Unit,
  private val onDismiss: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
  private val changed3: Int,
) : (Composer, Int) -> Unit {
  /**
   * Does no work of its own beyond the single forwarding call below.
   */
  public override fun invoke(
    composer: Composer,
    changedFlags: Int,
  ) {
    // Every captured value, including the four changed masks, is forwarded by name exactly as
    // stored. The values changed through changed3 travel beside the caller's changedFlags rather
    // than replacing them, so both reach participantDialogContent.
    participantDialogContent(participant = participant,
        isMuted = isMuted,
        audioSettings = audioSettings,
        canKick = canKick,
        canBan = canBan,
        canMove = canMove,
        onMute = onMute,
        onUnmute = onUnmute,
        onKick = onKick,
        onBan = onBan,
        onMove = onMove,
        onPoke = onPoke,
        onVolumeChange = onVolumeChange,
        onPanChange = onPanChange,
        onSelectGroup = onSelectGroup,
        onRemoveGroup = onRemoveGroup,
        onOpenChat = onOpenChat,
        onSendMessage = onSendMessage,
        isIgnored = isIgnored,
        onIgnore = onIgnore,
        onUnignore = onUnignore,
        onOpenProfile = onOpenProfile,
        onShowInfo = onShowInfo,
        onBlock = onBlock,
        onUnblock = onUnblock,
        onClose = onClose,
        onDismiss = onDismiss,
        changed = changed,
        changed1 = changed1,
        changed2 = changed2,
        changed3 = changed3,
        composer = composer, changedFlags = changedFlags)
  }
}
