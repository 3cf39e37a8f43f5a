/*
 * Function object that starts key capture on the settings runtime, passing a listener that takes
 * an Int.
 */
package io.github.belnenor.app

import io.github.belnenor.app.settings.SettingsRuntime

internal class KeyCaptureRef(private val receiver: SettingsRuntime) :
    Function1<Function1<Int, Unit>, Unit> {
    override fun invoke(listener: Function1<Int, Unit>) =
        receiver.startKeyCapture(listener)
}
