package io.github.belnenor.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import io.github.belnenor.app.car.AndroidAutoSupport
import io.github.belnenor.app.diagnostics.CrashReportDispatcher
import io.github.belnenor.app.diagnostics.CrashReporter
import io.github.belnenor.app.dns.AndroidSrvLookup
import io.github.belnenor.app.forum.ForumInboxNotificationDispatcher
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.app.settings.GreenTeaAccountRepository
import io.github.belnenor.protocol.ConnectionDiagnosticLog
import io.github.belnenor.protocol.GtsDns

import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking

class BelneNorApplication : Application() {
    /**
     * Only one thread, so tasks queued here run one at a time, in order.
     */
    private val dnsExecutor = Executors.newSingleThreadExecutor()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        AppVersion.init(this)
        // A failure is only logged, so startup continues without the Android Auto sync.
        runCatching {
            val repository = AppSettingsRepository(this)
            // The migration runs first so the sync reads the migrated setting.
            runBlocking { repository.migrateAndroidAutoVisibility() }
            AndroidAutoSupport.syncComponentEnabled(this, repository.currentBlocking().androidAutoEnabled)
        }.onFailure { throwable ->
            Log.w(TAG, "Android Auto sync on startup failed", throwable)
        }
        CrashReporter.install(this)
        // Diagnostic messages go to the crash reporter under the "TS3" tag.
        ConnectionDiagnosticLog.sink = { message ->
            CrashReporter.record("TS3", message)
        }
        AndroidSrvLookup.install(this)
        refreshDnsConfiguration()
        registerNetworkCallback()
        scheduleCrashReportDelivery()
    }

    private fun scheduleCrashReportDelivery() {
        // Settings reads and scheduling run on the executor rather than in onCreate; the migration
        // and Android Auto sync run again here with the other settings.
        dnsExecutor.execute {
            runCatching {
                val repository = AppSettingsRepository(this)
                runBlocking { repository.migrateAndroidAutoVisibility() }
                val settings = repository.currentBlocking()
                ConnectionDiagnosticLog.enabled = settings.enableDebugLog
                AndroidAutoSupport.syncComponentEnabled(this, settings.androidAutoEnabled)
                CrashReportDispatcher.onAppStart(this, settings.autoSendCrashReports)
                val accountRepository = GreenTeaAccountRepository(this)
                // The account counts only if there is a saved session with a non-blank auth key; a
                // missing session gives false.
                val hasGreenTeaAccount = accountRepository.loadSessionData()
                    ?.authKey
                    ?.isNotBlank() == true
                ForumInboxNotificationDispatcher.syncSchedule(
                    this,
                    hasGreenTeaAccount = hasGreenTeaAccount,
                )
            }.onFailure { throwable ->
                Log.w(TAG, "Crash report scheduling failed", throwable)
            }
        }
    }

    private fun refreshDnsConfiguration() {
        GtsDns.configure(readSystemDnsServers(this))
    }

    private fun registerNetworkCallback() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            // DNS servers are read again whenever a network appears or is lost.
            override fun onAvailable(network: Network) {
                refreshDnsConfiguration()
            }

            override fun onLost(network: Network) {
                refreshDnsConfiguration()
            }
        }
        runCatching {
            connectivityManager.registerNetworkCallback(request, callback)
            // The callback is stored only after registration succeeds.
            networkCallback = callback
        }.onFailure { throwable ->
            Log.w(TAG, "Network callback registration failed", throwable)
            CrashReporter.record("Application", "network callback failed: ${throwable.javaClass.simpleName}")
        }
    }

    private fun readSystemDnsServers(context: Context): List<String> {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network or link properties, GtsDns receives an empty list.
        val network = connectivityManager.activeNetwork ?: return emptyList()
        val linkProperties: LinkProperties = connectivityManager.getLinkProperties(network) ?: return emptyList()
        // Addresses whose host string is null or blank are dropped.
        return linkProperties.dnsServers.mapNotNull { it.hostAddress?.takeIf(String::isNotBlank) }
    }

    companion object {
        private const val TAG = "Ts3MobileApplication"
    }
}
