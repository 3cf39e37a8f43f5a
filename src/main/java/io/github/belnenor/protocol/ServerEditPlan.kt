package io.github.belnenor.protocol

/**
 * Pure functions that turn the user's input and the currently set values
 * into the `serveredit` batches worth executing.
 *
 * [batches] gives each changed setting its own batch; [combined] merges
 * several batches into a single one.
 */
object ServerEditPlan {
    /**
     * Returns the `serveredit` batches worth executing for one server-
     * settings save. The name, welcome message and max-clients are only
     * included if the argument is non-null and differs from the current
     * value (a blank name and a non-positive max-clients are skipped).
     * A non-blank password is always set; with [clearPassword] a blank
     * password removes it.
     *
     * Every change gets its own batch, in the order name, welcome message,
     * password, max-clients. The password and its flag share one batch.
     */
    fun batches(
        currentName: String,
        currentWelcome: String,
        currentMaxClients: Int,
        name: String?,
        welcomeMessage: String?,
        password: String?,
        maxClients: Int?,
        clearPassword: Boolean = false,
    ): List<ServerEditBatch> {
        val result = mutableListOf<ServerEditBatch>()
        name?.trim()?.takeIf { it.isNotEmpty() && it != currentName.trim() }
            ?.let { result.add(ServerEditBatch(mapOf("virtualserver_name" to it))) }
        welcomeMessage?.let {
            if (it.trim() != currentWelcome.trim()) {
                // Unlike the name, a blank welcome message is kept, so blank input clears a
                // non-blank current message.
                result.add(ServerEditBatch(mapOf("virtualserver_welcomemessage" to it.trim())))
            }
        }
        // A non-blank password sets it; otherwise `clearPassword` removes it.
        val password = password?.trim().orEmpty()
        // A non-blank password takes precedence over clearPassword. A whitespace-only password
        // counts as blank, so it is never sent as the password.
        val passwordParams = when {
            password.isNotEmpty() -> mapOf(
                "virtualserver_password" to password,
                "virtualserver_flag_password" to "1",
            )
            clearPassword -> mapOf(
                "virtualserver_password" to "",
                "virtualserver_flag_password" to "0",
            )
            else -> null
        }
        if (passwordParams != null) result.add(ServerEditBatch(passwordParams))
        // Zero or negative max-clients is ignored rather than sent.
        if (maxClients != null && maxClients > 0 && maxClients != currentMaxClients) {
            result.add(ServerEditBatch(mapOf("virtualserver_maxclients" to maxClients.toString())))
        }
        return result
    }

    /**
     * Merges [batches] into a single `serveredit` batch, or returns null
     * when there are fewer than two batches.
     */
    fun combined(batches: List<ServerEditBatch>): ServerEditBatch? {
        // A single batch needs no merging, and an empty list has nothing to merge.
        if (batches.size < 2) return null
        // On a duplicate key the later batch wins, because putAll overwrites. Keys from batches()
        // never repeat, so merging its output loses nothing.
        return ServerEditBatch(buildMap { for (batch in batches) putAll(batch.parameters) })
    }

    /**
     * Whether [batch] sets a non-empty server password with the password
     * flag enabled.
     */
    fun isPasswordSet(batch: ServerEditBatch): Boolean =
        batch.parameters["virtualserver_flag_password"] == "1" &&
            !batch.parameters["virtualserver_password"].isNullOrEmpty()
}
