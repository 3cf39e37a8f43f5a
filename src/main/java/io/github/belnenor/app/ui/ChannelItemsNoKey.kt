/*
 * A key function that ignores its item and always returns null.
 */
package io.github.belnenor.app.ui

object ChannelItemsNoKey : (Any) -> Nothing? {
  override fun invoke(item: Any): Nothing? = null
}
