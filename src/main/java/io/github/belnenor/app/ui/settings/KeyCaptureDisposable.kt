/*
 * Ends key capture by calling the stored callback when the owning disposable effect leaves
 * composition.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult

class KeyCaptureDisposable(
    private val onStopKeyCapture: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onStopKeyCapture()
    }
}
