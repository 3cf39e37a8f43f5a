package io.github.belnenor.app.ui.settings

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.R
import io.github.belnenor.app.identity.IdentityProfileSummary
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.GreenTeaAccountState
import io.github.belnenor.app.settings.HardwareKeyLabels
import io.github.belnenor.app.settings.ThirdPartySoftwareUnlock
import io.github.belnenor.app.ui.cameraBitrateLabel
import io.github.belnenor.app.ui.cameraQualityLabel
import io.github.belnenor.app.update.AppUpdateUiState
import io.github.belnenor.app.video.CameraBitrate
import io.github.belnenor.app.video.CameraQuality
import io.github.belnenor.protocol.ConnectionDiagnosticLog
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Languages the app offers besides following the system. */
private val LANGUAGES = listOf("en", "de", "es", "fr", "it", "nl", "pl", "pt", "ru", "tr", "zh", "fa")

/**
 * The settings screen: the five groups of [SettingsScreenContent] and the dialogs their rows open.
 * Every change goes up through [onSettingsChange] as a transform of the current settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: AppSettings,
    account: GreenTeaAccountState,
    forumAvatar: ByteArray?,
    onBack: () -> Unit,
    onOpenAccount: () -> Unit,
    onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    onOpenHosterControl: () -> Unit,
    onExportIdentity: () -> Unit,
    onImportIdentity: () -> Unit,
    onUploadAvatar: () -> Unit,
    onShareDebugLog: () -> Unit,
    onLoadIdentityProfiles: suspend () -> List<IdentityProfileSummary>,
    onCreateIdentityProfile: suspend (Int) -> Boolean,
    onSelectIdentityProfile: suspend (String) -> Boolean,
    onRequestPhonePermission: () -> Unit,
    onStartKeyCapture: ((Int) -> Unit) -> Unit,
    onStopKeyCapture: () -> Unit,
    appUpdate: AppUpdateUiState,
    onCheckAppUpdate: () -> Unit,
    onOpenTutorial: () -> Unit,
    onResetConfirmations: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showMicModeDialog = flag()
    val showPttKeyDialog = flag()
    val showMuteKeyDialog = flag()
    val showVolumeDialog = flag()
    val showSoundPackDialog = flag()
    val showAwayDialog = flag()
    val showLanguageDialog = flag()
    val showUiDesignDialog = flag()
    val showAvatarDialog = flag()
    val showVadDialog = flag()
    val showReconnectDialog = flag()
    val showLeaveDialog = flag()
    val showChannelHeightDialog = flag()
    val showClientHeightDialog = flag()
    val showCameraQualityDialog = flag()
    val showCameraBitrateDialog = flag()
    val showOrientationDialog = flag()
    val showAndroidAutoHelpDialog = flag()
    val showThirdPartyPasswordDialog = flag()
    val showConnectionLogDialog = flag()
    val showAboutDialog = flag()
    val showIdentityManagerDialog = flag()
    val identityLoading = flag()
    val identityError = remember { mutableStateOf<String?>(null) }
    val identityProfiles = remember { mutableStateOf<List<IdentityProfileSummary>?>(null) }
    // Nothing to do on return: the overlay switch stores its value whether or not it was granted.
    val overlayPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // Master volume 1.0 is 0 dB; 2.0 (the most the settings keep) is about +6 dB.
    val volumeDb = (20 * log10(settings.masterVolume.coerceAtLeast(0.01f))).roundToInt()

    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { SettingsScreenBackButton(onBack)() }) },
    ) { padding ->
        SettingsScreenContent(
            if (account.loggedIn) account.displayName.ifBlank { account.username } else stringResource(R.string.account_login_hint),
            onOpenAccount, forumAvatar, account, onOpenHosterControl, onExportIdentity, onImportIdentity, onUploadAvatar,
            scope, showIdentityManagerDialog, identityLoading, identityError, onLoadIdentityProfiles, identityProfiles,
            context, settings, onSettingsChange, volumeDb, showMicModeDialog, overlayPermissionLauncher,
            showPttKeyDialog, showMuteKeyDialog, showVolumeDialog, showSoundPackDialog, onRequestPhonePermission,
            showAwayDialog, showLanguageDialog, showUiDesignDialog, showAvatarDialog, showVadDialog, showReconnectDialog,
            showLeaveDialog, showChannelHeightDialog, showClientHeightDialog, showCameraQualityDialog,
            showCameraBitrateDialog, showOrientationDialog, onShareDebugLog, onResetConfirmations, appUpdate,
            onCheckAppUpdate, onOpenTutorial, showAndroidAutoHelpDialog, showThirdPartyPasswordDialog,
            showConnectionLogDialog, showAboutDialog,
        )(padding)
    }

    val modes = listOf(AppSettings.MODE_PUSH_TO_TALK, AppSettings.MODE_VOICE_ACTIVATION, AppSettings.MODE_CONTINUOUS, AppSettings.MODE_OFF)
    ChoiceDialog(showMicModeDialog, stringResource(R.string.settings_mic_mode), modes.map { it to micModeLabel(it) }, settings.defaultMicMode) { id ->
        onSettingsChange { it.copy(defaultMicMode = id) }
    }
    KeyCaptureDialog(showPttKeyDialog, stringResource(R.string.settings_ptt_key), settings.pttKeyCode, onStartKeyCapture, onStopKeyCapture) { code, label ->
        onSettingsChange { HardwareKeyLabels.assignPtt(it, code, label) }
    }
    KeyCaptureDialog(showMuteKeyDialog, stringResource(R.string.settings_mute_key), settings.muteKeyCode, onStartKeyCapture, onStopKeyCapture) { code, label ->
        onSettingsChange { HardwareKeyLabels.assignMute(it, code, label) }
    }
    SliderDialog(showVolumeDialog, stringResource(R.string.settings_voice_volume), volumeDb, -20..6, { stringResource(R.string.settings_voice_volume_hint, it) }) { db ->
        onSettingsChange { it.copy(masterVolume = 10f.pow(db / 20f).coerceIn(0f, 2f)) }
    }
    val packs = listOf(AppSettings.SOUND_PACK_DEFAULT to R.string.settings_sound_pack_default, AppSettings.SOUND_PACK_MALE to R.string.settings_sound_pack_male, AppSettings.SOUND_PACK_MINIMAL to R.string.settings_sound_pack_minimal)
    ChoiceDialog(showSoundPackDialog, stringResource(R.string.settings_sound_pack), packs.map { (id, label) -> id to stringResource(label) }, settings.soundPackId) { id ->
        onSettingsChange { it.copy(soundPackId = id) }
    }
    TextDialog(showAwayDialog, stringResource(R.string.settings_away_message), settings.awayMessage) { text -> onSettingsChange { it.copy(awayMessage = text) } }
    ChoiceDialog(showLanguageDialog, stringResource(R.string.settings_language), (listOf("system") + LANGUAGES).map { it to languageLabel(it) }, settings.appLanguage) { id ->
        onSettingsChange { it.copy(appLanguage = id) }
    }
    val designs = listOf(AppSettings.UI_DESIGN_NORMAL, AppSettings.UI_DESIGN_TS3, AppSettings.UI_DESIGN_TS6)
    ChoiceDialog(showUiDesignDialog, stringResource(R.string.settings_ui_design), designs.map { it to uiDesignLabel(it) }, settings.uiDesignId) { id ->
        onSettingsChange { it.copy(uiDesignId = id) }
    }
    // The upload never goes below 16 KB (AvatarPickerUpload); the settings keep at most 2048.
    SliderDialog(showAvatarDialog, stringResource(R.string.settings_avatar_limit), settings.avatarLimitKb, 16..2048, { stringResource(R.string.settings_avatar_limit_hint, it) }) { kb ->
        onSettingsChange { it.copy(avatarLimitKb = kb) }
    }
    SliderDialog(showVadDialog, stringResource(R.string.settings_vad_threshold), settings.vadThresholdPercent, 5..95, { stringResource(R.string.settings_vad_threshold_hint, it) }) { percent ->
        onSettingsChange { it.copy(vadThresholdPercent = percent) }
    }
    SliderDialog(showReconnectDialog, stringResource(R.string.settings_reconnect), settings.reconnectAttempts, 0..20, { stringResource(R.string.settings_reconnect_hint, it) }) { attempts ->
        onSettingsChange { it.copy(reconnectAttempts = attempts) }
    }
    TextDialog(showLeaveDialog, stringResource(R.string.settings_leave_message), settings.leaveMessage) { text -> onSettingsChange { it.copy(leaveMessage = text) } }
    SliderDialog(showChannelHeightDialog, stringResource(R.string.settings_channel_height), settings.channelRowHeightDp, 24..72, { "$it dp" }) { dp ->
        onSettingsChange { it.copy(channelRowHeightDp = dp) }
    }
    SliderDialog(showClientHeightDialog, stringResource(R.string.settings_client_height), settings.clientRowHeightDp, 20..64, { "$it dp" }) { dp ->
        onSettingsChange { it.copy(clientRowHeightDp = dp) }
    }
    ChoiceDialog(showCameraQualityDialog, stringResource(R.string.settings_webcam_quality), CameraQuality.entries.map { it.id to cameraQualityLabel(it.id) }, settings.cameraQualityId) { id ->
        onSettingsChange { it.copy(cameraQualityId = id) }
    }
    ChoiceDialog(showCameraBitrateDialog, stringResource(R.string.settings_webcam_bitrate), CameraBitrate.entries.map { it.id to cameraBitrateLabel(it.id) }, settings.cameraBitrateId) { id ->
        onSettingsChange { it.copy(cameraBitrateId = id) }
    }
    val orientations = listOf("auto", "portrait", "landscape", "sensor")
    ChoiceDialog(showOrientationDialog, stringResource(R.string.settings_screen_rotation), orientations.map { it to orientationLabel(it) }, settings.screenOrientation) { id ->
        onSettingsChange { it.copy(screenOrientation = id) }
    }
    InfoDialog(showAndroidAutoHelpDialog, stringResource(R.string.settings_android_auto_help), stringResource(R.string.settings_android_auto_help_text))
    ThirdPartyPasswordDialog(showThirdPartyPasswordDialog, onSettingsChange)
    if (showConnectionLogDialog.value) {
        val logText = remember { ConnectionDiagnosticLog.snapshot() }
        AlertDialog(
            onDismissRequest = { showConnectionLogDialog.value = false },
            confirmButton = { CopyLogButton(logText, LocalClipboardManager.current, context, showConnectionLogDialog) },
            dismissButton = { CloseButton(showConnectionLogDialog) },
            title = { Text(stringResource(R.string.settings_view_log)) },
            text = {
                Text(
                    logText.ifBlank { stringResource(R.string.settings_log_empty) },
                    Modifier.verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
    }
    InfoDialog(showAboutDialog, stringResource(R.string.settings_about), AppVersion.installLabel)
    IdentityManagerDialog(
        showIdentityManagerDialog, identityLoading, identityError, identityProfiles, onLoadIdentityProfiles,
        onCreateIdentityProfile, onSelectIdentityProfile, scope, context,
    )
}

@Composable
private fun flag() = remember { mutableStateOf(false) }

@Composable
private fun CloseButton(show: MutableState<Boolean>) {
    TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.close)) }
}

/** One option per row, the current one ticked; picking one applies it and closes the dialog. */
@Composable
private fun ChoiceDialog(show: MutableState<Boolean>, title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = {},
        dismissButton = { CloseButton(show) },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                options.forEach { (id, label) ->
                    TextButton(onClick = { onSelect(id); show.value = false }, Modifier.fillMaxWidth()) {
                        ChoiceDialogButtonContent(id, selected, label)(this)
                    }
                }
            }
        },
    )
}

@Composable
private fun SliderDialog(
    show: MutableState<Boolean>,
    title: String,
    value: Int,
    range: IntRange,
    label: @Composable (Int) -> String,
    onSave: (Int) -> Unit,
) {
    if (!show.value) return
    var current by remember { mutableIntStateOf(value.coerceIn(range)) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = { TextButton(onClick = { onSave(current); show.value = false }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            Column {
                Text(label(current))
                Slider(current.toFloat(), { current = it.roundToInt() }, valueRange = range.first.toFloat()..range.last.toFloat())
            }
        },
    )
}

@Composable
private fun TextDialog(show: MutableState<Boolean>, title: String, value: String, onSave: (String) -> Unit) {
    if (!show.value) return
    var text by remember { mutableStateOf(value) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = { TextButton(onClick = { onSave(text.trim()); show.value = false }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth()) },
    )
}

@Composable
private fun InfoDialog(show: MutableState<Boolean>, title: String, text: String) {
    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = { CloseButton(show) },
        title = { Text(title) },
        text = { Text(text) },
    )
}

/**
 * Takes the next hardware key: keys the activity sees come through [onStartKeyCapture] (SettingsRuntime),
 * keys sent to the dialog's own window through [KeyCaptureFilter]. A preset row assigns without a key;
 * "none" clears the slot.
 */
@Composable
private fun KeyCaptureDialog(
    show: MutableState<Boolean>,
    title: String,
    currentKeyCode: Int,
    onStartKeyCapture: ((Int) -> Unit) -> Unit,
    onStopKeyCapture: () -> Unit,
    onAssign: (Int, String) -> Unit,
) {
    if (!show.value) return
    val onCaptured: (Int, String) -> Unit = { code, label ->
        onAssign(code, label)
        show.value = false
    }
    DisposableEffect(Unit) {
        onStartKeyCapture { code -> keyCaptureDialogApply(onCaptured, code) }
        KeyCaptureDisposable(onStopKeyCapture)
    }
    val focus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            Column(Modifier.focusRequester(focus).onKeyEvent(KeyCaptureFilter(onCaptured)).focusable().verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.settings_key_capture_hint))
                HardwareKeyLabels.presets.forEach { code ->
                    val label = HardwareKeyLabels.label(code)
                    TextButton(onClick = { onCaptured(code, label) }, Modifier.fillMaxWidth()) {
                        KeyCaptureOptionContent(code, currentKeyCode, label.ifBlank { stringResource(R.string.settings_key_none) })(this)
                    }
                }
            }
        },
    )
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/** Third-party servers are unlocked with a password; a wrong one keeps the switch off. */
@Composable
private fun ThirdPartyPasswordDialog(show: MutableState<Boolean>, onSettingsChange: ((AppSettings) -> AppSettings) -> Unit) {
    if (!show.value) return
    var password by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = {
            TextButton(onClick = {
                if (ThirdPartySoftwareUnlock.matches(password)) {
                    onSettingsChange { it.copy(thirdPartySoftwareEnabled = true) }
                    show.value = false
                } else {
                    wrong = true
                }
            }) { Text(stringResource(R.string.dialog_ok)) }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.settings_third_party)) },
        text = {
            OutlinedTextField(
                password,
                { password = it; wrong = false },
                label = { Text(stringResource(R.string.password)) },
                trailingIcon = { PasswordVisibilityToggle(passwordVisible) },
                supportingText = if (wrong) { { Text(stringResource(R.string.settings_third_party_wrong_password)) } } else null,
                isError = wrong,
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
            )
        },
    )
}

/** The current server's identities: tap one to use it, or create one at the chosen security level. */
@Composable
private fun IdentityManagerDialog(
    show: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    profiles: MutableState<List<IdentityProfileSummary>?>,
    onLoad: suspend () -> List<IdentityProfileSummary>,
    onCreate: suspend (Int) -> Boolean,
    onSelect: suspend (String) -> Boolean,
    scope: CoroutineScope,
    context: Context,
) {
    if (!show.value) return
    var level by remember { mutableIntStateOf(10) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = {
            TextButton(onClick = {
                loading.value = true
                error.value = null
                scope.launch { CreateIdentityProfileEffect(context, onCreate, level, error, onLoad, profiles, loading) }
            }, enabled = !loading.value) { Text(stringResource(R.string.settings_identity_create)) }
        },
        dismissButton = { CloseButton(show) },
        title = { Text(stringResource(R.string.settings_identity_manager)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                profiles.value.orEmpty().forEach { profile ->
                    TextButton(onClick = {
                        loading.value = true
                        error.value = null
                        scope.launch { SelectIdentityProfileEffect(context, onSelect, profile.id, error, onLoad, profiles, loading) }
                    }, Modifier.fillMaxWidth(), enabled = !loading.value) { IdentityProfileButtonContent(profile)(this) }
                }
                Text(stringResource(R.string.settings_identity_security_level, level), Modifier.padding(top = 8.dp))
                Slider(level.toFloat(), { level = it.roundToInt() }, valueRange = 8f..24f)
            }
        },
    )
}
