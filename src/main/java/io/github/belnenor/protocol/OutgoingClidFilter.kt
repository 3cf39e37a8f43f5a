package io.github.belnenor.protocol

/**
 * Wraps isValidOutgoingClid as a (String) -> Boolean function value.
 */
private class OutgoingClidFilter : (String) -> Boolean {
    override fun invoke(p1: String): Boolean = isValidOutgoingClid(p1)
}
