/*
 * Adapts isValidOutgoingClid into a function object of type (String) -> Boolean.
 */
package io.github.belnenor.protocol

private class OutgoingClidValidator : (String) -> Boolean {
    override fun invoke(clid: String): Boolean = isValidOutgoingClid(clid)
}
