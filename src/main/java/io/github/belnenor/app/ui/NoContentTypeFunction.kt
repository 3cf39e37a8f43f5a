package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

// Items carry no content type; every index maps to null.
internal class NoContentTypeFunction(private val items: List<SavedServer>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        return null
    }
}
