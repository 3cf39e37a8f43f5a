package io.github.belnenor.app.car

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Android Auto support. [GreenTeaSpeakCarAppService] is enabled or disabled dynamically from the
 * app settings.
 */
object AndroidAutoSupport {
    /** Enables or disables the car-app service component. */
    fun syncComponentEnabled(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        val componentName = ComponentName(appContext, GreenTeaSpeakCarAppService::class.java)
        val targetState = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        val currentState = appContext.packageManager.getComponentEnabledSetting(componentName)
        // Skip the write when the state already matches, so no package-changed broadcast fires for
        // a no-op.
        if (currentState == targetState) return
        // DONT_KILL_APP keeps the running process alive while the component state flips.
        appContext.packageManager.setComponentEnabledSetting(
            componentName,
            targetState,
            PackageManager.DONT_KILL_APP,
        )
    }

    /**
     * Returns whether the car-app service component is enabled. Never throws: a lookup failure
     * reports the component as enabled.
     */
    fun isComponentEnabled(context: Context): Boolean {
        val appContext = context.applicationContext
        val componentName = ComponentName(appContext, GreenTeaSpeakCarAppService::class.java)
        return when (appContext.packageManager.getComponentEnabledSetting(componentName)) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
            else -> runCatching {
                appContext.packageManager
                    .getServiceInfo(componentName, PackageManager.MATCH_DISABLED_COMPONENTS)
                    .enabled
            }.getOrDefault(true)
        }
    }
}
