package io.github.belnenor.app.settings

import android.app.Application
import android.app.LocaleManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.belnenor.app.update.AppUpdateStore
import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.R
import io.github.belnenor.app.update.AppUpdateApi
import io.github.belnenor.app.update.AppUpdateUiState
import io.github.belnenor.app.update.ReleaseNotes
import io.github.belnenor.app.update.WhatsNewUiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppSettingsRepository(application)
    private val updateStore = AppUpdateStore(application)

    val settings: StateFlow<AppSettings> = repository.settings.stateIn(
        viewModelScope, SharingStarted.Eagerly, repository.currentBlocking(),
    )

    private val mutableShowWelcomeGate = MutableStateFlow(!updateStore.isWelcomeGateCompleted())
    val showWelcomeGate: StateFlow<Boolean> = mutableShowWelcomeGate.asStateFlow()

    /** The Android Auto component is switched along with its setting. */
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch {
            val androidAuto = repository.settings.first().androidAutoEnabled
            repository.update(transform)
            repository.settings.first().androidAutoEnabled.let { if (it != androidAuto) updateAndroidAutoComponent(it) }
        }
    }

    fun completeWelcomeGate() {
        updateStore.markWelcomeGateCompleted()
        mutableShowWelcomeGate.value = false
    }

    fun resetConfirmations() {
        viewModelScope.launch { repository.resetConfirmations() }
    }

    // The tutorial shows on the first run and again when Settings replays it
    private val mutableShowTutorial = MutableStateFlow(!updateStore.isTutorialCompleted())
    val showTutorial: StateFlow<Boolean> = mutableShowTutorial.asStateFlow()

    fun startTutorial() {
        mutableShowTutorial.value = true
    }

    fun completeTutorial() {
        updateStore.markTutorialCompleted()
        mutableShowTutorial.value = false
    }

    init {
        viewModelScope.launch { settings.collect(AppLanguageCollector(this@SettingsViewModel)) }
    }

    /** "system" follows the device, else a language tag: per-app locales from Android 13, the process locale before. */
    internal fun applyLanguage(language: String) {
        val locales = if (language == "system") LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(language)
        val app = getApplication<Application>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.getSystemService(LocaleManager::class.java)?.applicationLocales = locales
        } else {
            val resolved = if (locales.isEmpty) Resources.getSystem().configuration.locales else locales
            LocaleList.setDefault(resolved)
            val configuration = Configuration(app.resources.configuration).apply { setLocales(resolved) }
            @Suppress("DEPRECATION")
            app.resources.updateConfiguration(configuration, app.resources.displayMetrics)
        }
    }

    // App update (checked automatically every 6 hours, or from Settings) and what's new
    private val updateApi = AppUpdateApi()
    private val mutableAppUpdate = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val appUpdate: StateFlow<AppUpdateUiState> = mutableAppUpdate.asStateFlow()
    private val mutableWhatsNew = MutableStateFlow(
        ReleaseNotes.itemsFor(AppVersion.name, settings.value.appLanguage)
            .takeIf { it.isNotEmpty() && updateStore.lastShownWhatsNewVersion() != AppVersion.name }
            ?.let { WhatsNewUiState(AppVersion.name, it) },
    )
    val whatsNew: StateFlow<WhatsNewUiState?> = mutableWhatsNew.asStateFlow()

    init {
        if (settings.value.autoCheckAppUpdates && updateStore.shouldAutoCheck()) checkAppUpdate(automatic = true)
    }

    fun checkAppUpdate() = checkAppUpdate(automatic = false)

    /** An automatic check stays silent when up to date or failing, and skips a dismissed version. */
    private fun checkAppUpdate(automatic: Boolean) {
        mutableAppUpdate.value = AppUpdateUiState.Checking
        viewModelScope.launch {
            val info = withContext(Dispatchers.IO) { runCatching { updateApi.fetchLatest() }.getOrNull() }
            updateStore.markChecked()
            mutableAppUpdate.value = when {
                info != null && AppUpdateApi.isNewer(info.versionName, AppVersion.name) &&
                    !(automatic && info.versionName == updateStore.dismissedVersion()) ->
                    AppUpdateUiState.Available(info, AppVersion.name)
                automatic -> AppUpdateUiState.Idle
                info == null -> AppUpdateUiState.Failed(getApplication<Application>().getString(R.string.update_check_failed))
                else -> AppUpdateUiState.UpToDate(AppVersion.name)
            }
        }
    }

    fun downloadAppUpdate() {
        val info = (appUpdate.value as? AppUpdateUiState.Available)?.info ?: return
        val apk = File(getApplication<Application>().cacheDir, "updates/GreenTeaSpeak-${info.versionName}.apk")
        mutableAppUpdate.value = AppUpdateUiState.Downloading(info, 0, -1)
        viewModelScope.launch {
            mutableAppUpdate.value = withContext(Dispatchers.IO) {
                runCatching {
                    updateApi.downloadApk(info, apk) { done, total ->
                        mutableAppUpdate.value = AppUpdateUiState.Downloading(info, done, total)
                    }
                }.fold({ AppUpdateUiState.Ready(info, it) }, { AppUpdateUiState.Failed(it.message ?: it.javaClass.simpleName) })
            }
        }
    }

    fun dismissAppUpdate() {
        (appUpdate.value as? AppUpdateUiState.Available)?.let { updateStore.dismiss(it.info.versionName) }
        mutableAppUpdate.value = AppUpdateUiState.Idle
    }

    fun clearAppUpdateStatus() {
        mutableAppUpdate.value = AppUpdateUiState.Idle
    }

    fun dismissWhatsNew() {
        updateStore.markWhatsNewShown(AppVersion.name)
        mutableWhatsNew.value = null
    }
}
