/*
 * Maps a list index to contentType(items[index]); an index outside the list throws.
 */
package io.github.belnenor.app.ui

class ItemsContentTypeAdapter(
  private val contentType: (String) -> Any?,
  private val items: List<String>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
