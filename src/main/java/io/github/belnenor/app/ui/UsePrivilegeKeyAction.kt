package io.github.belnenor.app.ui

internal class UsePrivilegeKeyAction(
    private val onUsePrivilegeKey: suspend (String) -> Boolean,
    private val value: String,
) {
    suspend operator fun invoke() {
        // The key is passed exactly as given, with no trimming or checks.
        onUsePrivilegeKey(value)
    }
}
