/*
 * A single shared lambda that ignores its argument and always returns null.
 */
package io.github.belnenor.app.ui.settings

internal object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
