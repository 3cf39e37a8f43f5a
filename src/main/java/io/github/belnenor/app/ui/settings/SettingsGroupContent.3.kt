package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.R
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.update.AppUpdateUiState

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
     * This is an extension `invoke` on `ColumnScope`, so the caller places the rows inside its own
     * column. A `SettingsDivider` separates each pair of neighbouring rows, with none before the
     * first row or after the last.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Strings are resolved on every composition, so they follow locale and configuration
        // changes. Only the callbacks are remembered.
        val androidAutoTitle = stringResource(R.string.settings_android_auto)
        val androidAutoHint = stringResource(R.string.settings_android_auto_hint)
        val androidAutoEnabled = settings.androidAutoEnabled
        // Enabling first stores the setting, then opens the help dialog. Disabling only stores it.
        // Each change is passed as a transform of the settings value it is given, not built from
        // the `settings` captured here, so remembered lambdas never write back an old snapshot.
        val onAndroidAutoChange = remember(onSettingsChange) {
            { enabled: Boolean ->
                onSettingsChange { s -> s.copy(androidAutoEnabled = enabled) }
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
        // The dialog flags are `MutableState` objects owned by the caller. Clicking only sets one
        // to true, and hiding it again is left to whoever shows the dialog.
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
                    // The setting is not written here. `checked` follows `settings`, so the switch
                    // stays off while the dialog is showing.
                    showThirdPartyPasswordDialog.value = true
                } else {
                    // Turning it off copies only this flag and keeps the other fields of the
                    // settings the transform receives.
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
        // This is always enabled, whatever `enableDebugLog` is set to, so the log can still be
        // shared after logging is turned off.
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
        // Reset is passed straight to the caller without any confirmation at this level.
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
        // `Checking` and `Downloading` share the "checking" text. `Available` shows the offered
        // version name next to the installed label. Every other state falls back to the plain hint
        // with the installed label.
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
        // The button is disabled while a check or download is running, so only one runs at a time.
        // An `Available` or other state stays clickable and starts a new check.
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
        // The About hint shows the same version label that the update hint inserts into its text.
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
