package io.github.belnenor.app.ui

/** Click handler that does nothing. */
internal object SwitchServerNoOpClick : () -> Unit {
    /**
     * A single shared object, so every row without an action gets the same instance.
     */
    override fun invoke() = Unit
}
