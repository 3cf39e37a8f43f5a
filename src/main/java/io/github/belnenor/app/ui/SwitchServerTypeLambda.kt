package io.github.belnenor.app.ui

/** Maps an item index to the content type of the server at that index. */
class SwitchServerTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: kotlin.collections.List<Any?>) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException; the type is taken from the item,
     * not the index.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
