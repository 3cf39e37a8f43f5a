/*
 * A content-type function that ignores its item and always returns null.
 */
package io.github.belnenor.app.ui

internal object ChatDialogItemsNullContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
