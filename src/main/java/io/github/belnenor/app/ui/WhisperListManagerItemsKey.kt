/*
 * Maps an index to its list's key by looking the list up in items and applying key.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.whisper.WhisperList

class WhisperListManagerItemsKey(
    val key: (WhisperList) -> Any,
    val items: List<WhisperList>,
) : (Int) -> Any {
    @Override
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
