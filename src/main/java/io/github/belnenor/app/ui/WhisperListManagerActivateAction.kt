/*
 * Binds one whisper list to the activate callback, giving a click handler that takes no arguments.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList

internal class WhisperListManagerActivateAction(val onActivate: (WhisperList) -> Unit, val list: WhisperList) :
    () -> Unit {
    @Override
    override fun invoke() {
        onActivate(list)
    }
}
