package io.github.belnenor.app.ui

/** Resolve the content type for the item at [index]; lets the lazy list recycle like rows. */
private fun ItemContentTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> contentType(items[index]) }
