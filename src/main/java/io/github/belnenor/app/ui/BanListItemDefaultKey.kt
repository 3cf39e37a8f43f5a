/*
 * A key function that returns null for every item it is given.
 */
package io.github.belnenor.app.ui

object BanListItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
