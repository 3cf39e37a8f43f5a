package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList

// Default content type: every item shares the same (null) type.
object WhisperListManagerItemsNull : (WhisperList) -> Nothing? {
    /**
     * The argument is ignored, so the result never depends on the list.
     */
    @Override
    override fun invoke(it: WhisperList): Nothing? {
        return null
    }
}
