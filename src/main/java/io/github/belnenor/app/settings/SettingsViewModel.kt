package io.github.belnenor.app.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.belnenor.app.update.AppUpdateStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { repository.update(transform) }
    }

    fun completeWelcomeGate() {
        updateStore.markWelcomeGateCompleted()
        mutableShowWelcomeGate.value = false
    }
}
