/*
 * Function object that hands an AppSettings-to-AppSettings transform to the settings view model's
 * updateSettings and returns Unit.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.SettingsViewModel

internal class SettingsUpdateRef(private val receiver: SettingsViewModel) :
    Function1<Function1<AppSettings, AppSettings>, Unit> {
    override fun invoke(transform: Function1<AppSettings, AppSettings>) =
        receiver.updateSettings(transform)
}
