/*
 * Wraps stopKeyCapture on the settings runtime as a no-argument function object.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsRuntime

internal class StopKeyCaptureRef(private val receiver: SettingsRuntime) : Function0<Unit> {
    override fun invoke() =
        receiver.stopKeyCapture()
}
