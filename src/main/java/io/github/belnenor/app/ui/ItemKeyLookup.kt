package io.github.belnenor.app.ui

/** Resolve the stable key for the item at [index]. */
private fun ItemKeyLookup(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> key(items[index]) }
