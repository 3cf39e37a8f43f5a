/*
 * Filters Compose key events during key capture. Only key-down events for hardware keys that
 * HardwareKeyLabels accepts are forwarded with their key code, and those events are reported as
 * consumed.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.ui.input.key.KeyEvent
import io.github.belnenor.app.settings.HardwareKeyLabels

internal class KeyCaptureFilter(
    private val onCaptured: (Int, String) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent) =
        onKeyEvent(keyEvent.nativeKeyEvent)

    fun onKeyEvent(event: android.view.KeyEvent): Boolean {
        // Key-up and other actions return false, so other key handlers still receive them.
        if (event.action != android.view.KeyEvent.ACTION_DOWN) return false
        val code = event.keyCode
        if (!HardwareKeyLabels.isAssignable(code)) return false
        keyCaptureDialogApply(onCaptured, code)
        return true
    }
}
