/*
 * Binds one whisper list to the delete callback as a no-argument click handler.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList

internal class WhisperListManagerDeleteAction(val onDelete: (WhisperList) -> Unit, val list: WhisperList) :
    () -> Unit {
    @Override
    override fun invoke() {
        onDelete(list)
    }
}
