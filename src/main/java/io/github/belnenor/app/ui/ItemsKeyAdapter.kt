/*
 * Maps a list index to key(items[index]); an index outside the list throws.
 */
package io.github.belnenor.app.ui

class ItemsKeyAdapter(
  private val key: (String) -> Any,
  private val items: List<String>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
