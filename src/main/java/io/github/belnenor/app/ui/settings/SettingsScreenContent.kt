/*
 * Builds the scrollable settings page as an object that can be passed wherever a composable lambda
 * taking PaddingValues is expected. The constructor collects every value, callback and dialog flag
 * the page needs. invoke lays out a title block, then five sections in a fixed order (Account,
 * Audio, Calls, Interface, System), each a header followed by a group. Each group receives only
 * the slice of that state it uses. The MutableState holders are the caller's own objects, so any
 * write a group makes is visible wherever the caller reads them.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.GreenTeaAccountState
import io.github.belnenor.app.update.AppUpdateUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Every property is a private val read only inside invoke, so plain values such as settings,
 * volumeDb, appUpdate and accountSubtitle stay fixed for this instance. To show changed values, a
 * new instance must be built with them. The MutableState fields are shared holders rather than
 * copies, which is why dialog flags can change without rebuilding. onLoadIdentityProfiles is a
 * suspend function, so it is supplied together with scope: it can only run from a coroutine.
 */
internal class SettingsScreenContent(
    private val accountSubtitle: String?,
    private val onOpenAccount: () -> Unit,
    private val forumAvatar: ByteArray?,
    private val account: GreenTeaAccountState,
    private val onOpenHosterControl: () -> Unit,
    private val onExportIdentity: () -> Unit,
    private val onImportIdentity: () -> Unit,
    private val onUploadAvatar: () -> Unit,
    private val scope: CoroutineScope,
    private val showIdentityManagerDialog: MutableState<Boolean>,
    private val identityLoading: MutableState<Boolean>,
    private val identityError: MutableState<String?>,
    private val onLoadIdentityProfiles: suspend () -> List<IdentityProfileSummary>,
    private val identityProfiles: MutableState<List<IdentityProfileSummary>?>,
    private val context: Context,
    private val settings: AppSettings,
    private val onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    private val volumeDb: Int,
    private val showMicModeDialog: MutableState<Boolean>,
    private val overlayPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showPttKeyDialog: MutableState<Boolean>,
    private val showMuteKeyDialog: MutableState<Boolean>,
    private val showVolumeDialog: MutableState<Boolean>,
    private val showSoundPackDialog: MutableState<Boolean>,
    private val onRequestPhonePermission: () -> Unit,
    private val showAwayDialog: MutableState<Boolean>,
    private val showLanguageDialog: MutableState<Boolean>,
    private val showUiDesignDialog: MutableState<Boolean>,
    private val showAvatarDialog: MutableState<Boolean>,
    private val showVadDialog: MutableState<Boolean>,
    private val showReconnectDialog: MutableState<Boolean>,
    private val showLeaveDialog: MutableState<Boolean>,
    private val showChannelHeightDialog: MutableState<Boolean>,
    private val showClientHeightDialog: MutableState<Boolean>,
    private val showCameraQualityDialog: MutableState<Boolean>,
    private val showCameraBitrateDialog: MutableState<Boolean>,
    private val showOrientationDialog: MutableState<Boolean>,
    private val onShareDebugLog: () -> Unit,
    private val onResetConfirmations: () -> Unit,
    private val appUpdate: AppUpdateUiState,
    private val onCheckAppUpdate: () -> Unit,
    private val onOpenTutorial: () -> Unit,
    private val showAndroidAutoHelpDialog: MutableState<Boolean>,
    private val showThirdPartyPasswordDialog: MutableState<Boolean>,
    private val showConnectionLogDialog: MutableState<Boolean>,
    private val showAboutDialog: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // Title block shown above the settings groups.
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp).fillMaxWidth()) {
                // The title comes from a string resource and follows the current locale, while the
                // version label below is shown exactly as AppVersion.installLabel gives it.
                Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.titleLarge)
                Text(
                    AppVersion.installLabel,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // This Box has no content and draws a short accent bar under the title, sized by
                // its modifiers to 48 by 2 dp. It uses the primary color at 85 percent alpha with
                // the theme's extraSmall shape.
                Box(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .width(48.dp)
                        .height(2.dp)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.85f),
                            MaterialTheme.shapes.extraSmall,
                        ),
                )
            }
            SettingsSectionHeader(stringResource(R.string.settings_section_account))
            SettingsGroup {
                // Only the account group receives the identity state holders (dialog flag,
                // loading, error, profile list) together with scope and the suspend loader. A load
                // started there can therefore update loading, error and profiles through the
                // shared states after the call returns. This group does not receive settings or
                // onSettingsChange.
                AccountGroupContent(
                    accountSubtitle = accountSubtitle,
                    onOpenAccount = onOpenAccount,
                    forumAvatar = forumAvatar,
                    account = account,
                    onOpenHosterControl = onOpenHosterControl,
                    onExportIdentity = onExportIdentity,
                    onImportIdentity = onImportIdentity,
                    onUploadAvatar = onUploadAvatar,
                    scope = scope,
                    showIdentityManagerDialogState = showIdentityManagerDialog,
                    identityLoadingState = identityLoading,
                    identityErrorState = identityError,
                    onLoadIdentityProfiles = onLoadIdentityProfiles,
                    identityProfilesState = identityProfiles,
                    context = context,
                )
            }

            SettingsSectionHeader(stringResource(R.string.settings_section_audio))
            SettingsGroup {
                // Gets the current settings plus onSettingsChange, which takes a transform from
                // AppSettings to AppSettings rather than a new value, so the receiver applies the
                // change to whatever settings it holds. volumeDb is passed as a fixed Int for this
                // instance. Context and the overlay permission launcher are also handed down here.
                AudioGroupContent(
                    settings = settings,
                    onSettingsChange = onSettingsChange,
                    volumeDb = volumeDb,
                    showMicModeDialog = showMicModeDialog,
                    context = context,
                    overlayPermissionLauncher = overlayPermissionLauncher,
                    showPttKeyDialog = showPttKeyDialog,
                    showMuteKeyDialog = showMuteKeyDialog,
                    showVolumeDialog = showVolumeDialog,
                    showSoundPackDialog = showSoundPackDialog,
                )
            }

            SettingsSectionHeader(stringResource(R.string.settings_section_calls))
            SettingsGroup {
                // The Calls section receives only the settings pair, the phone permission callback
                // and the away dialog flag. Its group does not receive context.
                CallsGroupContent(
                    settings = settings,
                    onSettingsChange = onSettingsChange,
                    onRequestPhonePermission = onRequestPhonePermission,
                    showAwayDialog = showAwayDialog,
                )
            }

            SettingsSectionHeader(stringResource(R.string.settings_section_interface))
            SettingsGroup {
                // The Interface group takes the largest set of dialog flags, eleven in all, each a
                // separate MutableState. Opening or closing one dialog therefore does not touch
                // the others.
                InterfaceGroupContent(
                    settings = settings,
                    onSettingsChange = onSettingsChange,
                    showLanguageDialog = showLanguageDialog,
                    showUiDesignDialog = showUiDesignDialog,
                    showAvatarDialog = showAvatarDialog,
                    showVadDialog = showVadDialog,
                    showReconnectDialog = showReconnectDialog,
                    showLeaveDialog = showLeaveDialog,
                    showChannelHeightDialog = showChannelHeightDialog,
                    showClientHeightDialog = showClientHeightDialog,
                    showCameraQualityDialog = showCameraQualityDialog,
                    showCameraBitrateDialog = showCameraBitrateDialog,
                    showOrientationDialog = showOrientationDialog,
                )
            }

            SettingsSectionHeader(stringResource(R.string.settings_section_system))
            SettingsGroup {
                // The System group gets appUpdate as a fixed snapshot. onCheckAppUpdate is a
                // callback with no return value, so any new update state arrives only through a
                // new SettingsScreenContent built with it.
                SystemGroupContent(
                    settings = settings,
                    onSettingsChange = onSettingsChange,
                    onShareDebugLog = onShareDebugLog,
                    onResetConfirmations = onResetConfirmations,
                    appUpdate = appUpdate,
                    onCheckAppUpdate = onCheckAppUpdate,
                    onOpenTutorial = onOpenTutorial,
                    showAndroidAutoHelpDialog = showAndroidAutoHelpDialog,
                    showThirdPartyPasswordDialog = showThirdPartyPasswordDialog,
                    showConnectionLogDialog = showConnectionLogDialog,
                    showAboutDialog = showAboutDialog,
                )
            }
            // An empty 24 dp Box leaves space after the last group, so the final row can scroll
            // clear of the bottom edge.
            Box(modifier = Modifier.height(24.dp))
        }
    }
}
