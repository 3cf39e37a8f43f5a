/*
 * Enables or disables the Android Auto component through AndroidAutoSupport, passing the view
 * model's application context.
 */
package io.github.belnenor.app.settings

import android.app.Application
import io.github.belnenor.app.car.AndroidAutoSupport

suspend fun SettingsViewModel.updateAndroidAutoComponent(enabled: Boolean) {
    AndroidAutoSupport.syncComponentEnabled(getApplication<Application>(), enabled)
}
