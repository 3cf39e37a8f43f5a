/*
 * Maps an index to its list's content type by looking the list up in items.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList

class WhisperListManagerItemsContentType(
    val contentType: (WhisperList) -> Any?,
    val items: List<WhisperList>,
) : (Int) -> Any? {
    @Override
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
