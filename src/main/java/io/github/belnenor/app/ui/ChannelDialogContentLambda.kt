/*
 * Captures the channel, its display values and every dialog callback at construction, then acts as
 * a (Composer, Int) -> Unit function. This lets the dialog body be passed wherever a composable
 * function value is expected. All fields are immutable, so each invocation makes the same call,
 * and only the composer and flags supplied by the caller change.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composer

// Composer lambda that calls the channel dialog content with the captured arguments.
class ChannelDialogContentLambda(
  private val channel: io.github.belnenor.protocol.Ts3Channel,
  private val name: String,
  private val members: List<String>,
  private val isProtected: Boolean,
  private val topic: String?,
  private val volume: Float?,
  private val isDefault: Boolean,
  private val onEdit: () -> Unit,
  private val onDelete: () -> Unit,
  private val onMove: () -> Unit,
  private val onSubscribe: (String) -> Unit,
  private val onUnsubscribe: (String) -> Unit,
  private val onJoin: () -> Unit,
  private val onSendFile: (String) -> Unit,
  private val onOpen: (String) -> Unit,
  private val onClose: () -> Unit,
  private val onRemove: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
) : (Composer, Int) -> Unit {
  public override fun invoke(
    composer: Composer,
    changedFlags: Int,
  ) {
    // The captured changed, changed1 and changed2 values are forwarded exactly as stored, next to
    // the changedFlags the caller passes in. Both sets reach channelDialogContent on every call;
    // neither replaces the other.
    channelDialogContent(channel = channel,
        name = name,
        members = members,
        isProtected = isProtected,
        topic = topic,
        volume = volume,
        isDefault = isDefault,
        onEdit = onEdit,
        onDelete = onDelete,
        onMove = onMove,
        onSubscribe = onSubscribe,
        onUnsubscribe = onUnsubscribe,
        onJoin = onJoin,
        onSendFile = onSendFile,
        onOpen = onOpen,
        onClose = onClose,
        onRemove = onRemove,
        changed = changed,
        changed1 = changed1,
        changed2 = changed2,
        composer = composer, changedFlags = changedFlags)
  }
}
