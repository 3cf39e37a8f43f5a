package io.github.belnenor.app.ui

/** Maps an item index to the content type of the server at that index. */
class SwitchServerTypeTwoLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; the type is taken from the item,
     * not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
