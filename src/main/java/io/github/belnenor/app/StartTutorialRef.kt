/*
 * Wraps the settings view model's tutorial start as a no-argument function object.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsViewModel

internal class StartTutorialRef(private val receiver: SettingsViewModel) : Function0<Unit> {
    override fun invoke() =
        receiver.startTutorial()
}
