package io.github.belnenor.app.ui

/** Maps an item index to the key of the server at that index. */
class SwitchServerKeyTwoLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; the key is taken from the item, not
     * the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
