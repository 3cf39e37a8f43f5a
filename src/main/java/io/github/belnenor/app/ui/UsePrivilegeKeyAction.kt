package io.github.belnenor.app.ui

internal class UsePrivilegeKeyAction(
    private val onUsePrivilegeKey: suspend (String) -> Boolean,
    private val value: String,
) {
    // The key is passed exactly as given, with no trimming or checks; true once the server took it.
    suspend operator fun invoke(): Boolean = onUsePrivilegeKey(value)
}
