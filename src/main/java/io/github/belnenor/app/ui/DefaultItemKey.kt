package io.github.belnenor.app.ui

/** Yields null for every item. */
private val DefaultItemKey: (Any?) -> Any? = { null }
