package io.github.belnenor.app.ui

/** Default `contentType` of `items`: null for every item. */
object MoveClientDialogNullLambda : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so any row can reuse another row's layout.
     */
    override fun invoke(it: Any?): Any? = null
}
