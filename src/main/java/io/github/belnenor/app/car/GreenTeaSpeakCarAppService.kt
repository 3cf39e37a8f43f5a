package io.github.belnenor.app.car

import android.content.pm.ApplicationInfo

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.SessionInfo
import androidx.car.app.validation.HostValidator

import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.settings.AppSettingsRepository

import kotlinx.coroutines.runBlocking

/**
 * Android Auto entry point. The car host opens a [GreenTeaSpeakCarSession] through this service.
 */
class GreenTeaSpeakCarAppService : CarAppService() {
    override fun onCreate() {
        super.onCreate()
        AppVersion.init(this)
        try {
            val repository = AppSettingsRepository(this)
            // The migration must finish before settings are read, so this blocks onCreate until it
            // completes.
            runBlocking { repository.migrateAndroidAutoVisibility() }
            val settings = repository.currentBlocking()
            AndroidAutoSupport.syncComponentEnabled(this, settings.androidAutoEnabled)
        } catch (_: Throwable) {
            // Failures while syncing the entry point are ignored.
        }
    }

    // Debuggable builds accept any car host; release builds accept the known car hosts.
    override fun createHostValidator(): HostValidator {
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    /**
     * Each call returns a fresh session; both overloads behave the same.
     */
    override fun onCreateSession(sessionInfo: SessionInfo): Session {
        return GreenTeaSpeakCarSession()
    }

    override fun onCreateSession(): Session {
        return GreenTeaSpeakCarSession()
    }
}
