/*
 * Maps a list index to a non-null key by applying an item-level key function to that list element.
 */
package io.github.belnenor.app.ui

class ChannelItemKeyAt(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
