/*
 * A key function that returns null for any item passed.
 */
package io.github.belnenor.app.ui

private object PrivateChatPickerNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
