package io.github.belnenor.app.ui

/** Maps an item index to the key of the server at that index. */
class SwitchServerKeyLambda(private val key: Function1<Any?, Any?>, private val items: kotlin.collections.List<Any?>) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException; the key is taken from the item, not
     * the index.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
