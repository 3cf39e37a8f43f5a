package io.github.belnenor.protocol

/** Only show when the server asks for a key, no token is stored, and it has not been used yet. */
object PrivilegeTokenPrompt {
    fun shouldShow(
        serverAsksForKey: Boolean,
        hasStoredToken: Boolean,
        alreadyUsed: Boolean,
    ): Boolean {
        // The checks can run in any order with the same result, since all three must pass.
        if (!serverAsksForKey) {
            return false
        }
        if (hasStoredToken) {
            return false
        }
        if (alreadyUsed) {
            return false
        }
        return true
    }
}
