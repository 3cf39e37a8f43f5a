package io.github.belnenor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Key
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary
import io.github.belnenor.app.settings.GreenTeaAccountState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings rows for the account and identity. The dialog, loading, error and profile flags are
 * MutableState objects owned by the caller, so writes here reach the caller's dialog.
 */
@Composable
private fun ColumnScope.SettingsGroupContent(
    accountSubtitle: String,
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
    identityProfilesState: MutableState<List<IdentityProfileSummary>>,
    context: Context,
) {
        // These delegates read and write the caller's state objects directly. They do not hold
        // local copies.
        var showIdentityManagerDialog by showIdentityManagerDialogState
        var identityLoading by identityLoadingState
        var identityError by identityErrorState
        var identityProfiles by identityProfilesState

        // The forum avatar appears only while logged in. Otherwise the default icon is used.
        SettingsNavItem(
            title = stringResource(R.string.settings_my_greenteaspeak),
            subtitle = accountSubtitle,
            onClick = onOpenAccount,
            imageVector = Icons.Outlined.AccountCircle,
            imageBitmap = if (account.loggedIn) forumAvatar else null,
        )
        // Hoster control appears only for logged-in staff or holders of a hoster license. Its
        // divider sits inside the condition so that hiding the row leaves no doubled divider.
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
        // The dialog opens with loading set and any earlier error cleared before the load starts,
        // so it shows progress at once.
        SettingsNavItem(
            title = identityManagerTitle,
            subtitle = identityManagerSubtitle,
            onClick = {
                showIdentityManagerDialog = true
                identityLoading = true
                identityError = null
                scope.launch {
                    // Any thrown failure becomes an error message. In that case the earlier
                    // profile list stays as it was.
                    runCatching { onLoadIdentityProfiles() }
                        .onSuccess {
                            identityProfiles = it
                            identityLoading = false
                        }
                        .onFailure {
                            identityLoading = false
                            // This lambda runs outside composition, so it uses context.getString.
                            // A null message becomes an empty string.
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
