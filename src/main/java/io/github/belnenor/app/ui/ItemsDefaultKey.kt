/*
 * Function object that returns null for every item, whatever is passed.
 */
package io.github.belnenor.app.ui

object ItemsDefaultKey : (Any?) -> Nothing? {
  public override fun invoke(item: Any?): Nothing? {
    return null
  }
}
