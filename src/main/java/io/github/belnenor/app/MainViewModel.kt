/*
 * Holds the connection form and the list of open server sessions, and forwards saved-server,
 * favorite-contact and last-connection writes to their repositories. On creation it loads the last
 * used endpoint and nickname once, repairs them and fills the form. The connect paths (form
 * submit, saved server, link) each validate a normalized ServerConfig, replace the form with
 * submitted = true, and, for saved servers and links, add an open session. Open sessions live in a
 * local StateFlow and are written back through a launched coroutine on every change. Repository
 * writes are fire-and-forget launches in viewModelScope, so callers never wait for them.
 */
package io.github.belnenor.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.app.settings.FavoriteContactsRepository
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.settings.SavedServersRepository
import io.github.belnenor.protocol.DEFAULT_TS3_PORT
import io.github.belnenor.protocol.Gts2ServerLink
import io.github.belnenor.protocol.ServerConfig
import io.github.belnenor.protocol.formatServerAddress
import io.github.belnenor.protocol.parseServerAddressInput
import io.github.belnenor.protocol.repairPersistedEndpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = AppSettingsRepository(application)
    private val savedServersRepository = SavedServersRepository(application)
    private val favoriteContactsRepository = FavoriteContactsRepository(application)

    private val mutableForm = MutableStateFlow(ConnectionFormState())
    val form: StateFlow<ConnectionFormState> = mutableForm.asStateFlow()

    /**
     * Seeded once from the repository's current snapshot and not collected afterwards, so only
     * this class's own methods change it.
     */
    private val mutableOpenServerSessions = MutableStateFlow(savedServersRepository.openSessions.value)
    val openServerSessions: StateFlow<List<SavedServer>> = mutableOpenServerSessions.asStateFlow()

    /**
     * The initial value is the repository's current snapshot, so the lookups below that read
     * savedServers.value have data before the first emission arrives.
     */
    val savedServers = savedServersRepository.servers.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = savedServersRepository.servers.value,
    )

    val favoriteContacts = favoriteContactsRepository.contacts.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = favoriteContactsRepository.contacts.value,
    )

    /**
     * Reads only the first settings emission, then replaces the whole form, so any edits made
     * before this coroutine finishes are overwritten.
     */
    init {
        viewModelScope.launch {
            val settings = settingsRepository.settings.first()
            val address = repairPersistedEndpoint(
                host = settings.lastHost,
                port = settings.lastPort.toIntOrNull() ?: DEFAULT_TS3_PORT,
                explicitPort = settings.lastExplicitPort,
            )
            mutableForm.value = ConnectionFormState(
                host = address.host,
                port = address.port.toString(),
                nickname = settings.lastNickname,
                explicitPort = address.explicitPort,
            )
            // Called with the repaired endpoint rather than the raw stored values.
            savedServersRepository.ensureDefault(address.host, address.port, settings.lastNickname)
        }
    }

    /**
     * If the input cannot be parsed, the raw text becomes the host and the port is kept. The port
     * is overwritten only when the input carried an explicit port: "example.org:9988" sets port
     * "9988". explicitPort is sticky here, since host edits can set it but never clear it.
     */
    fun setHost(value: String) {
        val parsed = parseServerAddressInput(value)
        update {
            it.copy(
                host = parsed?.host ?: value,
                port = parsed?.takeIf { address -> address.explicitPort }?.let { address -> address.port.toString() } ?: it.port,
                submitted = false,
                explicitPort = it.explicitPort || parsed?.explicitPort == true,
            )
        }
    }
    fun setPort(value: String) {
        // Non-digits are dropped, so "99a87" becomes "9987". explicitPort ends up true only for a
        // parsed port other than the default, and is false for an empty field.
        val numericPort = value.filter(Char::isDigit)
        val parsedPort = numericPort.toIntOrNull()
        update {
            it.copy(
                port = numericPort,
                submitted = false,
                explicitPort = parsedPort != null && parsedPort != DEFAULT_TS3_PORT,
            )
        }
    }
    fun setNickname(value: String) = update { it.copy(nickname = value, submitted = false) }
    fun setPassword(value: String) = update { it.copy(password = value, submitted = false) }

    /**
     * The form is flagged as submitted even when validation fails. Only a valid config is
     * persisted, and the return value is null otherwise.
     */
    fun submit(): ServerConfig? {
        update { it.copy(submitted = true) }
        val config = mutableForm.value.toServerConfigOrNull()
        if (config != null) {
            persistConnection(config)
        }
        return config
    }

    fun connectSavedServer(server: SavedServer): ServerConfig? {
        val normalized = server.normalized()
        // An invalid saved server returns null without touching the form, the sessions or the
        // stored settings.
        if (normalized.validationError() != null) {
            return null
        }
        // Proxy fields are not part of the form state but are still carried into the config below.
        mutableForm.value = ConnectionFormState(
            host = normalized.host,
            port = normalized.port.toString(),
            nickname = normalized.nickname,
            password = normalized.password,
            privilegeKey = normalized.privilegeKey,
            submitted = true,
            explicitPort = normalized.explicitPort,
        )
        val config = ServerConfig(
            host = normalized.host,
            port = normalized.port,
            nickname = normalized.nickname,
            password = normalized.password,
            privilegeKey = normalized.privilegeKey,
            explicitPort = normalized.explicitPort,
            proxyHost = normalized.proxyHost,
            proxyPort = normalized.proxyPort,
            proxyUsername = normalized.proxyUsername,
            proxyPassword = normalized.proxyPassword,
        ).normalized()
        trackOpenServerSession(normalized)
        persistConnection(config)
        return config
    }

    fun connectFromLink(link: Gts2ServerLink): ServerConfig? {
        // A null or blank link nickname falls back to whatever nickname the form currently holds.
        val prefilledNickname = link.nickname?.takeIf { it.isNotBlank() } ?: mutableForm.value.nickname
        val config = ServerConfig(
            host = link.host,
            port = link.port,
            nickname = prefilledNickname,
            password = link.password.orEmpty(),
            explicitPort = link.explicitPort,
        ).normalized()
        // Validation runs on the normalized config, and failure leaves all state unchanged.
        if (config.validationError() != null) {
            return null
        }
        mutableForm.value = ConnectionFormState(
            host = config.host,
            port = config.port.toString(),
            nickname = config.nickname,
            password = config.password,
            submitted = true,
            explicitPort = config.explicitPort,
        )
        // Reusing a matching saved server lets the session carry its name and stored settings.
        // Otherwise an ad hoc entry named after the formatted address is opened.
        val matching = savedServers.value.firstOrNull { it.matchesEndpoint(config.host, config.port) }
            ?: SavedServer(
                name = formatServerAddress(config.host, config.port),
                host = config.host,
                port = config.port,
                nickname = config.nickname,
                password = config.password,
                explicitPort = config.explicitPort,
            )
        trackOpenServerSession(matching)
        persistConnection(config)
        return config
    }

    fun trackOpenServerSession(server: SavedServer) {
        val normalized = server.normalized()
        // Deduplicates by endpoint. An already open entry is kept as is, not replaced with the
        // newer data, and the resulting list is persisted either way.
        mutableOpenServerSessions.update { current ->
            val next = if (current.any { it.matchesEndpoint(normalized.host, normalized.port) }) current
                else current + normalized
            persistOpenSessions(next)
            next
        }
    }

    /**
     * A no-op when the endpoint is already open. Otherwise it prefers the saved server and falls
     * back to the form's nickname and password, with explicitPort true for any non-default port.
     */
    fun ensureOpenServerSession(host: String, port: Int) {
        if (mutableOpenServerSessions.value.any { it.matchesEndpoint(host, port) }) {
            return
        }
        val saved = savedServers.value.firstOrNull { it.matchesEndpoint(host, port) }
        val session = saved ?: SavedServer(
            name = formatServerAddress(host, port),
            host = host,
            port = port,
            nickname = mutableForm.value.nickname,
            password = mutableForm.value.password,
            explicitPort = port != DEFAULT_TS3_PORT,
        )
        trackOpenServerSession(session)
    }

    internal fun leaveServerSession(
        server: SavedServer,
        currentHost: String?,
        currentPort: Int?,
    ): LeaveServerSessionResult {
        val leaving = server.normalized()
        val before = mutableOpenServerSessions.value
        // The match is by endpoint, not identity. An index of -1 is still allowed through when the
        // server is the current connection without being in the list.
        val leavingIndex = before.indexOfFirst { it.matchesEndpoint(leaving.host, leaving.port) }
        val serverToRemove = if (leavingIndex >= 0) {
            before[leavingIndex]
        } else if (
            currentHost != null &&
            currentPort != null &&
            leaving.matchesEndpoint(currentHost, currentPort)
        ) {
            leaving
        } else {
            return LeaveServerSessionResult.None
        }

        // Removes every entry with that endpoint, and the in-memory list changes before the
        // persist launch.
        val after = before.filterNot { it.matchesEndpoint(serverToRemove.host, serverToRemove.port) }
        mutableOpenServerSessions.value = after
        persistOpenSessions(after)

        val wasCurrent = currentHost != null &&
            currentPort != null &&
            serverToRemove.matchesEndpoint(currentHost, currentPort)

        // Worked example with sessions [A, B, C] and current B: leavingIndex 1 picks A. Leaving A
        // (index 0) picks B. When leavingIndex is -1, getOrNull(0) yields the first entry.
        if (wasCurrent && after.isNotEmpty()) {
            // Prefer the session next to the one being left, falling back to the first remaining one.
            val neighbor = if (leavingIndex > 0) {
                before.getOrNull(leavingIndex - 1)
            } else {
                before.getOrNull(leavingIndex + 1)
            }
            // The neighbor must still be present in the remaining list, otherwise the first
            // remaining session is used.
            val next = neighbor?.takeIf { candidate ->
                after.any { it.matchesEndpoint(candidate.host, candidate.port) }
            } ?: after.first()
            return LeaveServerSessionResult.SwitchTo(next)
        }

        // Leaving the current server with nothing left returns DisconnectAll. Leaving any other
        // listed server returns Removed.
        return if (wasCurrent) {
            LeaveServerSessionResult.DisconnectAll
        } else {
            LeaveServerSessionResult.Removed
        }
    }

    fun clearOpenServerSessions() {
        mutableOpenServerSessions.value = emptyList()
        persistOpenSessions(emptyList())
    }

    /**
     * The write runs asynchronously, so the StateFlow already holds the new list before storage
     * catches up.
     */
    private fun persistOpenSessions(sessions: List<SavedServer>) {
        viewModelScope.launch {
            savedServersRepository.persistOpenSessions(sessions)
        }
    }

    fun noteServerConnected(host: String, port: Int) {
        // Only saved servers are tracked, so unsaved endpoints are ignored. The upsert happens
        // only when the flag actually flips.
        val matching = savedServers.value.firstOrNull { it.matchesEndpoint(host, port) } ?: return
        if (!matching.hasConnectedBefore) {
            saveServer(matching.copy(hasConnectedBefore = true))
        }
    }

    fun dismissPrivilegeTokenPrompt(host: String, port: Int) {
        val matching = savedServers.value.firstOrNull { it.matchesEndpoint(host, port) } ?: return
        // Dismissing the prompt also marks the server as connected before.
        saveServer(matching.copy(hasConnectedBefore = true, tokenPromptDismissed = true))
    }

    fun saveRedeemedPrivilegeToken(host: String, port: Int, token: String) {
        // A blank token is ignored, and the trimmed value is stored as the privilege key, marking
        // the prompt as dismissed and the token as used.
        val normalized = token.trim()
        if (normalized.isEmpty()) {
            return
        }
        val matching = savedServers.value.firstOrNull { it.matchesEndpoint(host, port) } ?: return
        saveServer(
            matching.copy(
                privilegeKey = normalized,
                hasConnectedBefore = true,
                tokenPromptDismissed = true,
                privilegeTokenUsed = true,
            )
        )
    }

    fun saveServer(server: SavedServer) {
        viewModelScope.launch {
            savedServersRepository.upsert(server)
        }
    }

    fun deleteServer(serverId: String) {
        viewModelScope.launch {
            savedServersRepository.delete(serverId)
        }
    }

    /**
     * The indexes are passed through unchecked, so their meaning and range are whatever the
     * repository's move accepts.
     */
    fun moveServer(fromIndex: Int, toIndex: Int) {
        viewModelScope.launch {
            savedServersRepository.move(fromIndex, toIndex)
        }
    }

    fun addFavoriteContact(uniqueId: String, nickname: String) {
        viewModelScope.launch {
            favoriteContactsRepository.addOrUpdate(uniqueId, nickname)
        }
    }

    fun removeFavoriteContact(uniqueId: String) {
        viewModelScope.launch {
            favoriteContactsRepository.removeByUniqueId(uniqueId)
        }
    }

    /**
     * Stores only host, port, explicit-port flag and nickname, never the password. The init block
     * reads these back on the next creation.
     */
    private fun persistConnection(config: ServerConfig) {
        viewModelScope.launch {
            settingsRepository.update {
                it.copy(
                    lastHost = config.host,
                    lastPort = config.port.toString(),
                    lastExplicitPort = config.explicitPort,
                    lastNickname = config.nickname,
                )
            }
        }
    }

    /**
     * Delegates to MutableStateFlow.update, which applies the transform atomically against
     * concurrent edits.
     */
    private fun update(transform: (ConnectionFormState) -> ConnectionFormState) {
        mutableForm.update(transform)
    }
}
