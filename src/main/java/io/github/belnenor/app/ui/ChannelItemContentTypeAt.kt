/*
 * Maps a list index to a content type by applying an item-level function to that list element.
 */
package io.github.belnenor.app.ui

class ChannelItemContentTypeAt(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
