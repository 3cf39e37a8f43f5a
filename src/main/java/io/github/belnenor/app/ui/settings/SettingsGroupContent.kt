/*
 * Builds the account, audio and system groups of the settings screen as ColumnScope composables,
 * each a column of nav rows and switch rows separated by dividers. Rows read their current values
 * from AppSettings or from caller-owned state. Edits go back through onSettingsChange as a
 * transform of the current settings, such as { it.copy(agcEnabled = v) }, rather than as a
 * finished settings object. Rows that open a dialog only set a caller-owned MutableState<Boolean>
 * to true, and nothing here draws a dialog. The system group is a class whose ColumnScope.invoke
 * holds the rows; SystemGroupContent builds that class and invokes it, and the identity manager
 * row is the only place that starts asynchronous work.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary
import io.github.belnenor.app.service.PttOverlayService
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.GreenTeaAccountState
import io.github.belnenor.app.update.AppUpdateUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lays out the account rows. All dialog and loading state is owned by the caller and passed in as
 * MutableState, so the values written here outlive this composable and are visible to whatever
 * reads the same state objects.
 */
@Composable
internal fun ColumnScope.AccountGroupContent(
    accountSubtitle: String?,
    onOpenAccount: () -> Unit,
    forumAvatar: ByteArray?,
    account: GreenTeaAccountState,
    onOpenHosterControl: () -> Unit,
    onExportIdentity: () -> Unit,
    onImportIdentity: () -> Unit,
    onUploadAvatar: () -> Unit,
    scope: CoroutineScope,
    showIdentityManagerDialogState: MutableState<Boolean>,
    identityLoadingState: MutableState<Boolean>,
    identityErrorState: MutableState<String?>,
    onLoadIdentityProfiles: suspend () -> List<IdentityProfileSummary>,
    identityProfilesState: MutableState<List<IdentityProfileSummary>?>,
    context: Context,
) {
        // Delegating these locals to the passed MutableState objects means assignments inside the
        // click lambda write straight into the caller's state instead of into a local copy.
        var showIdentityManagerDialog by showIdentityManagerDialogState
        var identityLoading by identityLoadingState
        var identityError by identityErrorState
        var identityProfiles by identityProfilesState

        // The bitmap is passed only while loggedIn is true, so avatar bytes left over from an
        // earlier login are not handed to the row after logout.
        SettingsNavItem(
            title = stringResource(R.string.settings_my_greenteaspeak),
            subtitle = accountSubtitle,
            onClick = onOpenAccount,
            imageVector = Icons.Outlined.AccountCircle,
            imageBitmap = if (account.loggedIn) forumAvatar else null,
        )
        // The hoster row needs loggedIn plus either staff or a hoster license. For example,
        // staff=true with loggedIn=false hides it, while loggedIn=true, staff=false and
        // hasHosterLicense()=true shows it.
        if (account.loggedIn && (account.staff || account.premium.hasHosterLicense())) {
            SettingsDivider()
            SettingsNavItem(
                title = stringResource(R.string.settings_hoster_control),
                subtitle = stringResource(R.string.settings_hoster_control_hint),
                onClick = onOpenHosterControl,
                imageVector = Icons.Outlined.Dns,
            )
        }
        SettingsDivider()
        SettingsNavItem(
            title = stringResource(R.string.settings_identity_export),
            subtitle = stringResource(R.string.settings_identity_export_hint),
            onClick = onExportIdentity,
            imageVector = Icons.Outlined.Fingerprint,
        )
        SettingsDivider()
        SettingsNavItem(
            title = stringResource(R.string.settings_identity_import),
            subtitle = stringResource(R.string.settings_identity_import_hint),
            onClick = onImportIdentity,
            imageVector = Icons.Outlined.Key,
        )
        SettingsDivider()
        val identityManagerTitle = stringResource(R.string.settings_identity_manager)
        val identityManagerSubtitle = stringResource(R.string.settings_identity_manager_hint)
        // The click sets three pieces of state before launching the load. The dialog flag opens
        // the dialog, identityLoading starts as true, and any error from a previous attempt is
        // cleared, so the dialog never starts with a stale error message.
        SettingsNavItem(
            title = identityManagerTitle,
            subtitle = identityManagerSubtitle,
            onClick = {
                showIdentityManagerDialog = true
                identityLoading = true
                identityError = null
                scope.launch {
                    // runCatching turns an exception from onLoadIdentityProfiles into the failure
                    // branch instead of letting it escape the coroutine. Both branches set
                    // identityLoading back to false. On failure the previous identityProfiles
                    // value is left as it was.
                    runCatching { onLoadIdentityProfiles() }
                        .onSuccess {
                            identityProfiles = it
                            identityLoading = false
                        }
                        .onFailure {
                            identityLoading = false
                            // Here the string comes from context.getString because the coroutine
                            // is not a composable scope where stringResource can be called. A
                            // throwable without a message contributes an empty string to the
                            // format argument.
                            identityError = context.getString(R.string.identity_profiles_load_failed, it.message.orEmpty())
                        }
                }
            },
            imageVector = Icons.Outlined.Fingerprint,
        )
        SettingsDivider()
        SettingsNavItem(
            title = stringResource(R.string.settings_upload_avatar),
            subtitle = stringResource(R.string.settings_upload_avatar_hint),
            onClick = onUploadAvatar,
            imageVector = Icons.Outlined.Face,
        )
    }

/**
 * Lays out the audio rows. Switches report edits as settings transforms, and the nav rows only
 * raise the matching dialog flag from the parameters.
 */
@Composable
internal fun ColumnScope.AudioGroupContent(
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
    // Push-to-talk goes through the AppSettings helper withPushToTalkEnabled instead of a plain
    // copy, so what toggling it changes is decided by that helper.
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
    // The row's value text is micModeLabel applied to defaultMicMode. Tapping the row only sets
    // showMicModeDialog.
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
                // The system overlay-permission screen for this package is opened only when the
                // switch is turned on and canDrawOverlays reports false. The setting is written on
                // the next step either way, without waiting for the launcher's result.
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
    // A blank pttKeyLabel shows the localized "none" text instead of an empty value. The mute key
    // row below follows the same rule.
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
    // volumeDb is formatted into the hint string as its argument, so the row shows the current
    // value in decibels.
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
    // This mirrors the hands-free rule. With handsFree=true, turning Bluetooth on gives
    // useBluetooth=true and handsFree=false. Turning Bluetooth off leaves handsFree as it was.
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        title = stringResource(R.string.settings_bluetooth),
        desc = stringResource(R.string.settings_bluetooth_hint),
        checked = settings.useBluetooth,
        onCheckedChange = { v ->
            onSettingsChange { it.copy(useBluetooth = v, handsFree = if (v) false else it.handsFree) }
        }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    // The switch is the inverse of the stored flag: checked means incoming whispers are not muted,
    // so toggling it on stores whisperIncomingMuted=false.
    io.github.belnenor.app.ui.settings.SettingsSwitchItem(
        title = stringResource(R.string.settings_whisper),
        desc = stringResource(R.string.settings_whisper_hint),
        checked = !settings.whisperIncomingMuted,
        onCheckedChange = { v -> onSettingsChange { it.copy(whisperIncomingMuted = !v) } }
    )
    io.github.belnenor.app.ui.settings.SettingsDivider()
    // Only the ids "minimal" and "default_male" get their own labels, and any other id falls back
    // to the default pack label. The hint is appended after " · ", so "minimal" shows as the
    // minimal label, then " · ", then the hint.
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

/**
 * Content of the trailing [SettingsGroup] on the settings screen: Android Auto, third-party
 * software, logging, crash reports, metrics, app updates, tutorial and about entries.
 */
internal class SettingsGroupContent(
    private val settings: AppSettings,
    private val onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    private val onShareDebugLog: () -> Unit,
    private val onResetConfirmations: () -> Unit,
    private val appUpdate: AppUpdateUiState,
    private val onCheckAppUpdate: () -> Unit,
    private val onOpenTutorial: () -> Unit,
    private val showAndroidAutoHelpDialog: MutableState<Boolean>,
    private val showThirdPartyPasswordDialog: MutableState<Boolean>,
    private val showConnectionLogDialog: MutableState<Boolean>,
    private val showAboutDialog: MutableState<Boolean>,
) {
    /**
     * This is a member extension, so calling it needs both a SettingsGroupContent and a
     * ColumnScope in scope, which SystemGroupContent supplies through with. All values come from
     * the constructor fields.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        val androidAutoTitle = stringResource(R.string.settings_android_auto)
        val androidAutoHint = stringResource(R.string.settings_android_auto_hint)
        val androidAutoEnabled = settings.androidAutoEnabled
        // Keying remember on onSettingsChange keeps the same lambda instance across recompositions
        // and builds a new one only when that callback changes. The other switch handlers below
        // follow the same pattern.
        val onAndroidAutoChange = remember(onSettingsChange) {
            { enabled: Boolean ->
                onSettingsChange { s -> s.copy(androidAutoEnabled = enabled) }
                // Turning Android Auto on both stores the setting and opens the help dialog.
                // Turning it off only stores the setting.
                if (enabled) showAndroidAutoHelpDialog.value = true
            }
        }
        SettingsSwitchItem(
            title = androidAutoTitle,
            hint = androidAutoHint,
            checked = androidAutoEnabled,
            onCheckedChange = onAndroidAutoChange,
            icon = Icons.Outlined.DirectionsCar,
        )
        SettingsDivider()
        val androidAutoHelpTitle = stringResource(R.string.settings_android_auto_help)
        val androidAutoHelpHint = stringResource(R.string.settings_android_auto_help_hint)
        // This remember has no key, so the click lambda is created once and then kept for as long
        // as this call site stays in the composition.
        val onAndroidAutoHelpClick = remember {
            { showAndroidAutoHelpDialog.value = true }
        }
        SettingsNavItem(
            title = androidAutoHelpTitle,
            hint = androidAutoHelpHint,
            onClick = onAndroidAutoHelpClick,
            icon = Icons.Outlined.Info,
        )
        SettingsDivider()
        val thirdPartyTitle = stringResource(R.string.settings_third_party)
        val thirdPartyHint = stringResource(R.string.settings_third_party_hint)
        val thirdPartySoftwareEnabled = settings.thirdPartySoftwareEnabled
        // Enabling goes through the password dialog; disabling applies immediately.
        val onThirdPartyChange = remember(onSettingsChange) {
            { enabled: Boolean ->
                if (enabled) {
                    // Enabling does not write thirdPartySoftwareEnabled here, so the switch keeps
                    // showing off until the stored setting itself becomes true.
                    showThirdPartyPasswordDialog.value = true
                } else {
                    // Disabling always writes false, whatever the current value is.
                    onSettingsChange { s -> s.copy(thirdPartySoftwareEnabled = false) }
                }
            }
        }
        SettingsSwitchItem(
            title = thirdPartyTitle,
            hint = thirdPartyHint,
            checked = thirdPartySoftwareEnabled,
            onCheckedChange = onThirdPartyChange,
        )
        SettingsDivider()
        val debugLogTitle = stringResource(R.string.settings_debug_log)
        val debugLogHint = stringResource(R.string.settings_debug_log_hint)
        val enableDebugLog = settings.enableDebugLog
        val onDebugLogChange = remember(onSettingsChange) {
            { enabled: Boolean -> onSettingsChange { s -> s.copy(enableDebugLog = enabled) } }
        }
        SettingsSwitchItem(
            title = debugLogTitle,
            hint = debugLogHint,
            checked = enableDebugLog,
            onCheckedChange = onDebugLogChange,
            icon = Icons.Outlined.BugReport,
        )
        SettingsDivider()
        val viewLogTitle = stringResource(R.string.settings_view_log)
        val viewLogHint = stringResource(R.string.settings_view_log_hint)
        val onViewLogClick = remember {
            { showConnectionLogDialog.value = true }
        }
        SettingsNavItem(
            title = viewLogTitle,
            hint = viewLogHint,
            onClick = onViewLogClick,
            icon = Icons.Outlined.Description,
        )
        SettingsDivider()
        // Share log passes enabled = true explicitly, so it has no disabled state, unlike the
        // update check row below.
        SettingsNavItem(
            title = stringResource(R.string.settings_share_log),
            hint = stringResource(R.string.settings_share_log_hint),
            onClick = onShareDebugLog,
            enabled = true,
            icon = Icons.Outlined.Share,
        )
        SettingsDivider()
        val autoCrashReportTitle = stringResource(R.string.settings_auto_crash_report)
        val autoCrashReportHint = stringResource(R.string.settings_auto_crash_report_hint)
        val autoSendCrashReports = settings.autoSendCrashReports
        val onAutoCrashReportChange = remember(onSettingsChange) {
            { enabled: Boolean -> onSettingsChange { s -> s.copy(autoSendCrashReports = enabled) } }
        }
        SettingsSwitchItem(
            title = autoCrashReportTitle,
            hint = autoCrashReportHint,
            checked = autoSendCrashReports,
            onCheckedChange = onAutoCrashReportChange,
        )
        SettingsDivider()
        val autoNicknameTitle = stringResource(R.string.settings_auto_nickname)
        val autoNicknameHint = stringResource(R.string.settings_auto_nickname_hint)
        val autoUpdateNickname = settings.autoUpdateNickname
        val onAutoNicknameChange = remember(onSettingsChange) {
            { enabled: Boolean -> onSettingsChange { s -> s.copy(autoUpdateNickname = enabled) } }
        }
        SettingsSwitchItem(
            title = autoNicknameTitle,
            hint = autoNicknameHint,
            checked = autoUpdateNickname,
            onCheckedChange = onAutoNicknameChange,
        )
        SettingsDivider()
        val metricsTitle = stringResource(R.string.settings_metrics)
        val metricsHint = stringResource(R.string.settings_metrics_hint)
        val sendAnonymousMetrics = settings.sendAnonymousMetrics
        val onMetricsChange = remember(onSettingsChange) {
            { enabled: Boolean -> onSettingsChange { s -> s.copy(sendAnonymousMetrics = enabled) } }
        }
        SettingsSwitchItem(
            title = metricsTitle,
            hint = metricsHint,
            checked = sendAnonymousMetrics,
            onCheckedChange = onMetricsChange,
        )
        SettingsDivider()
        SettingsNavItem(
            title = stringResource(R.string.settings_reset_confirmations),
            hint = stringResource(R.string.settings_reset_confirmations_hint),
            onClick = onResetConfirmations,
            icon = Icons.Outlined.RestartAlt,
        )
        SettingsDivider()
        val autoAppUpdateTitle = stringResource(R.string.settings_auto_app_update)
        val autoAppUpdateHint = stringResource(R.string.settings_auto_app_update_hint)
        val autoCheckAppUpdates = settings.autoCheckAppUpdates
        val onAutoAppUpdateChange = remember(onSettingsChange) {
            { enabled: Boolean ->
                onSettingsChange { s -> s.copy(autoCheckAppUpdates = enabled) }
            }
        }
        SettingsSwitchItem(
            title = autoAppUpdateTitle,
            hint = autoAppUpdateHint,
            checked = autoCheckAppUpdates,
            onCheckedChange = onAutoAppUpdateChange,
            icon = Icons.Outlined.SystemUpdate,
        )
        SettingsDivider()
        val checkAppUpdateTitle = stringResource(R.string.settings_check_app_update)
        // The hint is picked from the update state. Checking and Downloading share the "checking"
        // text. Available shows the offered versionName next to the current
        // AppVersion.displayLabel. Every other state shows the plain hint with the current label.
        val checkAppUpdateHint = when (val state = appUpdate) {
            is AppUpdateUiState.Checking,
            is AppUpdateUiState.Downloading,
                -> stringResource(R.string.settings_check_app_update_checking)
            is AppUpdateUiState.Available -> stringResource(
                R.string.settings_check_app_update_available,
                state.info.versionName,
                AppVersion.displayLabel,
            )
            else -> stringResource(R.string.settings_check_app_update_hint, AppVersion.displayLabel)
        }
        // The check row is passed enabled=false while a check or download is in progress. The row
        // is enabled in every other state, including Available.
        val checkAppUpdateEnabled = appUpdate !is AppUpdateUiState.Checking &&
            appUpdate !is AppUpdateUiState.Downloading
        SettingsNavItem(
            title = checkAppUpdateTitle,
            hint = checkAppUpdateHint,
            onClick = onCheckAppUpdate,
            enabled = checkAppUpdateEnabled,
            icon = Icons.Outlined.SystemUpdate,
        )
        SettingsDivider()
        SettingsNavItem(
            title = stringResource(R.string.settings_tutorial),
            hint = stringResource(R.string.settings_tutorial_hint),
            onClick = onOpenTutorial,
            icon = Icons.AutoMirrored.Outlined.MenuBook,
        )
        SettingsDivider()
        val aboutTitle = stringResource(R.string.settings_about)
        // The about row's hint is the current version label, not a string resource.
        val aboutHint = AppVersion.displayLabel
        val onAboutClick = remember {
            { showAboutDialog.value = true }
        }
        SettingsNavItem(
            title = aboutTitle,
            hint = aboutHint,
            onClick = onAboutClick,
            icon = Icons.Outlined.Info,
        )
    }
}

/**
 * Passes its arguments in the constructor's parameter order, so changing either signature means
 * changing both together. A new SettingsGroupContent is built on every composition of this
 * function.
 */
@Composable
internal fun ColumnScope.SystemGroupContent(
    settings: AppSettings,
    onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    onShareDebugLog: () -> Unit,
    onResetConfirmations: () -> Unit,
    appUpdate: AppUpdateUiState,
    onCheckAppUpdate: () -> Unit,
    onOpenTutorial: () -> Unit,
    showAndroidAutoHelpDialog: MutableState<Boolean>,
    showThirdPartyPasswordDialog: MutableState<Boolean>,
    showConnectionLogDialog: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
) {
    // Inside with, the call invoke() resolves to the class's ColumnScope.invoke, using the new
    // instance as dispatch receiver and this function's ColumnScope as extension receiver.
    with(
        SettingsGroupContent(
            settings, onSettingsChange, onShareDebugLog, onResetConfirmations, appUpdate, onCheckAppUpdate,
            onOpenTutorial, showAndroidAutoHelpDialog, showThirdPartyPasswordDialog, showConnectionLogDialog, showAboutDialog,
        ),
    ) { invoke() }
}
