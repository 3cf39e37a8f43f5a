/*
 * Builds the rows of one settings screen from a single AppSettings snapshot. Each option is either
 * a navigation row, whose subtitle previews the current value, or a toggle row. Navigation rows
 * only raise a MutableState flag that the caller owns; nothing in this function lowers a flag or
 * edits the value behind it. Toggle rows give the caller a transform that copies the settings with
 * one field changed, and the caller applies it. The column shows new values only after a new
 * AppSettings is passed back in. Rows appear top to bottom in call order, with dividers between
 * them.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Height
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.ScreenRotation
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import io.github.belnenor.app.R
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.ui.cameraBitrateLabel
import io.github.belnenor.app.ui.cameraQualityLabel

// Rows of the settings group: nav items open their dialog through the given
// state, switch items write the toggled value back through onSettingsChange.
@Composable
internal fun ColumnScope.InterfaceGroupContent(
    settings: AppSettings,
    onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    showLanguageDialog: MutableState<Boolean>,
    showUiDesignDialog: MutableState<Boolean>,
    showAvatarDialog: MutableState<Boolean>,
    showVadDialog: MutableState<Boolean>,
    showReconnectDialog: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
    showChannelHeightDialog: MutableState<Boolean>,
    showClientHeightDialog: MutableState<Boolean>,
    showCameraQualityDialog: MutableState<Boolean>,
    showCameraBitrateDialog: MutableState<Boolean>,
    showOrientationDialog: MutableState<Boolean>,
) {
    // Each subtitle is worked out from the settings passed in on this composition, so it changes
    // only when the caller supplies a new AppSettings. A click sets the flag to true, and setting
    // it again while it is already true does nothing more.
    SettingsNavItem(
        label = stringResource(R.string.settings_language),
        subtitle = languageLabel(settings.appLanguage),
        onClick = { showLanguageDialog.value = true },
        icon = Icons.Outlined.Language,
    )
    // There is a divider between every pair of rows, and none before the first row or after the
    // last. Keep that pattern when adding or moving a row.
    SettingsDivider()
    SettingsNavItem(
        label = stringResource(R.string.settings_ui_design),
        subtitle = uiDesignLabel(settings.uiDesignId),
        onClick = { showUiDesignDialog.value = true },
        icon = Icons.Outlined.Palette,
    )
    SettingsDivider()
    // The updater reads only its argument it, never the captured settings. So the toggle is
    // applied to whatever value the caller passes when it runs, not to this composition's
    // snapshot. remember, keyed on onSettingsChange, keeps one lambda instance across
    // recompositions. It builds a new one only when the caller passes a different onSettingsChange
    // reference.
    SettingsSwitchItem(
        label = stringResource(R.string.settings_vibration),
        checked = settings.vibrationEnabled,
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(vibrationEnabled = v) } } },
    )
    SettingsDivider()
    // The number is passed as a format argument to a localized string, so the resource decides
    // where it appears. For example, an avatarLimitKb of 512 fills the placeholder in
    // settings_avatar_limit_hint.
    SettingsNavItem(
        label = stringResource(R.string.settings_avatar_limit),
        subtitle = stringResource(R.string.settings_avatar_limit_hint, settings.avatarLimitKb),
        onClick = { showAvatarDialog.value = true },
        icon = Icons.Outlined.Face,
    )
    SettingsDivider()
    SettingsNavItem(
        label = stringResource(R.string.settings_vad_threshold),
        subtitle = stringResource(R.string.settings_vad_threshold_hint, settings.vadThresholdPercent),
        onClick = { showVadDialog.value = true },
        icon = Icons.Outlined.Tune,
    )
    SettingsDivider()
    SettingsNavItem(
        label = stringResource(R.string.settings_reconnect),
        subtitle = stringResource(R.string.settings_reconnect_hint, settings.reconnectAttempts),
        onClick = { showReconnectDialog.value = true },
        icon = Icons.Outlined.Replay,
    )
    SettingsDivider()
    // ifBlank treats empty and whitespace-only messages alike. Both "" and "   " show the
    // localized not-set text, while any message with a visible character is shown as stored.
    SettingsNavItem(
        label = stringResource(R.string.settings_leave_message),
        subtitle = settings.leaveMessage.ifBlank { stringResource(R.string.settings_not_set) },
        onClick = { showLeaveDialog.value = true },
        icon = Icons.AutoMirrored.Outlined.Logout,
    )
    SettingsDivider()
    // The unit is added as a literal, not taken from a string resource. A channelRowHeightDp of 48
    // reads "48 dp" in every language.
    SettingsNavItem(
        label = stringResource(R.string.settings_channel_height),
        subtitle = "${settings.channelRowHeightDp} dp",
        onClick = { showChannelHeightDialog.value = true },
        icon = Icons.Outlined.Height,
    )
    SettingsDivider()
    SettingsNavItem(
        label = stringResource(R.string.settings_client_height),
        subtitle = "${settings.clientRowHeightDp} dp",
        onClick = { showClientHeightDialog.value = true },
        icon = Icons.Outlined.Height,
    )
    SettingsDivider()
    // Switch rows with a hint pass it as the subtitle. Rows without one leave the argument out and
    // rely on SettingsSwitchItem's default for subtitle.
    SettingsSwitchItem(
        label = stringResource(R.string.settings_long_click_client),
        checked = settings.longClickOnClient,
        subtitle = stringResource(R.string.settings_long_click_client_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(longClickOnClient = v) } } },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_horizontal_lines),
        checked = settings.showHorizontalLines,
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(showHorizontalLines = v) } } },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_country_flags),
        checked = settings.showCountryFlags,
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(showCountryFlags = v) } } },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_server_switch),
        checked = settings.serverSwitchEnabled,
        subtitle = stringResource(R.string.settings_server_switch_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(serverSwitchEnabled = v) } } },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_server_rights),
        checked = settings.serverRightsEnabled,
        subtitle = stringResource(R.string.settings_server_rights_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(serverRightsEnabled = v) } } },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_permission_editor),
        checked = settings.permissionEditorEnabled,
        subtitle = stringResource(R.string.settings_permission_editor_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(permissionEditorEnabled = v) } } },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_ban_list),
        checked = settings.banListEnabled,
        subtitle = stringResource(R.string.settings_ban_list_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(banListEnabled = v) } } },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_screen_share),
        checked = settings.screenShareEnabled,
        subtitle = stringResource(R.string.settings_screen_share_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(screenShareEnabled = v) } } },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_webcam),
        checked = settings.webcamEnabled,
        subtitle = stringResource(R.string.settings_webcam_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(webcamEnabled = v) } } },
    )
    SettingsDivider()
    // The two camera rows pass no icon, so they use SettingsNavItem's default. Nothing here makes
    // these rows depend on webcamEnabled, so they are shown and clickable whether the webcam
    // toggle above is on or off.
    SettingsNavItem(
        label = stringResource(R.string.settings_webcam_quality),
        subtitle = cameraQualityLabel(settings.cameraQualityId),
        onClick = { showCameraQualityDialog.value = true },
    )
    SettingsDivider()
    SettingsNavItem(
        label = stringResource(R.string.settings_webcam_bitrate),
        subtitle = cameraBitrateLabel(settings.cameraBitrateId),
        onClick = { showCameraBitrateDialog.value = true },
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_proximity_sensor),
        checked = settings.useProximitySensor,
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(useProximitySensor = v) } } },
    )
    SettingsDivider()
    // Fullscreen is the only switch row here that is given an icon.
    SettingsSwitchItem(
        label = stringResource(R.string.settings_fullscreen),
        checked = settings.fullscreenMode,
        subtitle = stringResource(R.string.settings_fullscreen_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(fullscreenMode = v) } } },
        icon = Icons.Outlined.Fullscreen,
    )
    SettingsDivider()
    // orientationLabel turns the stored screenOrientation into the subtitle text. The dialog flag
    // is raised the same way as on the other navigation rows.
    SettingsNavItem(
        label = stringResource(R.string.settings_screen_rotation),
        subtitle = orientationLabel(settings.screenOrientation),
        onClick = { showOrientationDialog.value = true },
        icon = Icons.Outlined.ScreenRotation,
    )
    SettingsDivider()
    SettingsSwitchItem(
        label = stringResource(R.string.settings_keep_screen_on),
        checked = settings.keepScreenOn,
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(keepScreenOn = v) } } },
    )
    SettingsDivider()
    // This is the last row and no divider follows it, so the column ends with this switch.
    SettingsSwitchItem(
        label = stringResource(R.string.settings_notification_bar),
        checked = settings.notificationBarIcon,
        subtitle = stringResource(R.string.settings_notification_bar_hint),
        onCheckedChange = remember(onSettingsChange) { { v: Boolean -> onSettingsChange { it.copy(notificationBarIcon = v) } } },
    )
}
