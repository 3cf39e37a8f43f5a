/*
 * Wraps the settings view model's confirmation reset as a no-argument function object.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class ResetConfirmationsRef(private val receiver: SettingsViewModel) : Function0<Unit> {
    override fun invoke() =
        receiver.resetConfirmations()
}
