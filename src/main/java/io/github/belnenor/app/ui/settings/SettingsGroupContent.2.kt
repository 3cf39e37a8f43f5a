package io.github.belnenor.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.app.service.PttOverlayService
import io.github.belnenor.app.settings.AppSettings

/**
 * Renders the settings rows. Every change is passed to onSettingsChange as a function of the
 * current settings rather than a finished value, so the update applies to the latest state instead
 * of the `settings` captured in this composition. The show*Dialog flags are only ever set to true
 * here.
 */
@Composable
private fun ColumnScope.SettingsGroupContent(
    settings: AppSettings,
    onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    volumeDb: Int,
    showMicModeDialog: MutableState<Boolean>,
    context: Context,
    overlayPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    showPttKeyDialog: MutableState<Boolean>,
    showMuteKeyDialog: MutableState<Boolean>,
    showVolumeDialog: MutableState<Boolean>,
    showSoundPackDialog: MutableState<Boolean>
) {
    // This switch does not touch voiceActivationEnabled itself. Any coupling between the two is
    // left to withPushToTalkEnabled.
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        icon = Icons.Outlined.Mic,
        title = stringResource(R.string.settings_use_ptt),
        desc = stringResource(R.string.settings_use_ptt_hint),
        checked = settings.pushToTalkEnabled,
        onCheckedChange = { v -> onSettingsChange { it.withPushToTalkEnabled(v) } }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        icon = Icons.Outlined.GraphicEq,
        title = stringResource(R.string.settings_voice_activation),
        desc = stringResource(R.string.settings_voice_activation_hint),
        checked = settings.voiceActivationEnabled,
        onCheckedChange = { v -> onSettingsChange { it.withVoiceActivationEnabled(v) } }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    io.github.belnenor.app.ui.settings.SettingsNavItem(
        icon = Icons.Outlined.Tune,
        title = stringResource(R.string.settings_mic_mode),
        value = micModeLabel(settings.defaultMicMode),
        onClick = { showMicModeDialog.value = true }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        title = stringResource(R.string.settings_ptt_button),
        desc = stringResource(R.string.settings_ptt_button_hint),
        checked = settings.pttButtonEnabled,
        onCheckedChange = { v -> onSettingsChange { it.copy(pttButtonEnabled = v) } }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        title = stringResource(R.string.settings_ptt_overlay),
        desc = stringResource(R.string.settings_ptt_overlay_hint),
        checked = settings.pttOverlayEnabled,
        onCheckedChange = { v ->
            // The floating PTT button needs the draw-over-other-apps permission
            if (v && !PttOverlayService.canDrawOverlays(context)) {
                // This only opens the system screen for the overlay permission. The setting below
                // is stored as requested whether or not the user grants it. Turning the overlay
                // off never opens the screen.
                overlayPermissionLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.packageName)
                    )
                )
            }
            onSettingsChange { it.copy(pttOverlayEnabled = v) }
        }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    // A label that is empty or only whitespace shows the "none" text instead.
    io.github.belnenor.app.ui.settings.SettingsNavItem(
        icon = Icons.Outlined.GraphicEq,
        title = stringResource(R.string.settings_ptt_key),
        value = settings.pttKeyLabel.ifBlank { stringResource(R.string.settings_key_none) },
        onClick = { showPttKeyDialog.value = true }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    io.github.belnenor.app.ui.settings.SettingsNavItem(
        icon = Icons.AutoMirrored.Outlined.VolumeUp,
        title = stringResource(R.string.settings_mute_key),
        value = settings.muteKeyLabel.ifBlank { stringResource(R.string.settings_key_none) },
        onClick = { showMuteKeyDialog.value = true }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    // volumeDb is passed as the format argument of the hint string.
    io.github.belnenor.app.ui.settings.SettingsNavItem(
        icon = Icons.AutoMirrored.Outlined.VolumeUp,
        title = stringResource(R.string.settings_voice_volume),
        value = stringResource(R.string.settings_voice_volume_hint, volumeDb),
        onClick = { showVolumeDialog.value = true }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        title = stringResource(R.string.settings_agc),
        desc = stringResource(R.string.settings_agc_hint),
        checked = settings.agcEnabled,
        onCheckedChange = { v -> onSettingsChange { it.copy(agcEnabled = v) } }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    // Hands-free and Bluetooth audio exclude each other
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        title = stringResource(R.string.settings_hands_free),
        desc = stringResource(R.string.settings_hands_free_hint),
        checked = settings.handsFree,
        onCheckedChange = { v ->
            onSettingsChange { it.copy(handsFree = v, useBluetooth = if (v) false else it.useBluetooth) }
        }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    // This mirrors the hands-free switch. Turning Bluetooth on clears hands-free, and turning it
    // off leaves hands-free unchanged. Both can be off, but these switches never leave both on.
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        title = stringResource(R.string.settings_bluetooth),
        desc = stringResource(R.string.settings_bluetooth_hint),
        checked = settings.useBluetooth,
        onCheckedChange = { v ->
            onSettingsChange { it.copy(useBluetooth = v, handsFree = if (v) false else it.handsFree) }
        }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    // The switch shows the inverse of the stored flag. When it is on, whisperIncomingMuted is
    // false. When it is off, the flag is true.
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        title = stringResource(R.string.settings_whisper),
        desc = stringResource(R.string.settings_whisper_hint),
        checked = !settings.whisperIncomingMuted,
        onCheckedChange = { v -> onSettingsChange { it.copy(whisperIncomingMuted = !v) } }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    // Any id other than "minimal" or "default_male", including an empty one, shows the default
    // pack label. The label is then joined with the hint by " · ".
    io.github.belnenor.app.ui.settings.SettingsNavItem(
        icon = Icons.Outlined.MusicNote,
        title = stringResource(R.string.settings_sound_pack),
        value = when (settings.soundPackId) {
            "minimal" -> stringResource(R.string.settings_sound_pack_minimal)
            "default_male" -> stringResource(R.string.settings_sound_pack_male)
            else -> stringResource(R.string.settings_sound_pack_default)
        } + " · " + stringResource(R.string.settings_sound_pack_hint),
        onClick = { showSoundPackDialog.value = true }
    )
}
