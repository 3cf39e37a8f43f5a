/*
 * Holds the settings screen's state: stored settings, the welcome and tutorial gates, app update
 * checks and downloads, release notes, and the forum account with its badges, hoster servers and
 * inbox. Each value the UI sees is a private MutableStateFlow exposed read-only. The web calls
 * shown run on Dispatchers.IO inside viewModelScope, so they end with the view model. The init
 * blocks and property initialisers run in declaration order, so each block sees only the fields
 * declared above it. Failures are caught with runCatching and turned into error strings or null
 * values instead of being thrown to the UI.
 */
package io.github.belnenor.app.settings

import android.app.Application
import android.app.LocaleManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.belnenor.app.update.AppUpdateStore
import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.R
import io.github.belnenor.app.update.AppUpdateApi
import io.github.belnenor.app.update.AppUpdateUiState
import io.github.belnenor.app.update.ReleaseNotes
import io.github.belnenor.app.update.WhatsNewUiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import io.github.belnenor.app.GtsClientUserAgent
import io.github.belnenor.app.forum.ForumInboxNotificationDispatcher
import io.github.belnenor.app.protocol.ForumAvatarResolver
import io.github.belnenor.app.protocol.ForumBadgeApi
import io.github.belnenor.app.protocol.ForumConversation
import io.github.belnenor.app.protocol.ForumInboxApi
import io.github.belnenor.app.protocol.ForumInboxNotice
import io.github.belnenor.app.protocol.ForumSession
import io.github.belnenor.app.protocol.HosterControlAction
import io.github.belnenor.app.protocol.HosterControlApi
import io.github.belnenor.app.protocol.HosterServer
import io.github.belnenor.app.protocol.HosterServers
import io.github.belnenor.protocol.ForumBadgesState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.update

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppSettingsRepository(application)
    private val updateStore = AppUpdateStore(application)

    /**
     * Started eagerly and seeded with the blocking current value, so settings.value is already
     * usable during construction by the whatsNew initialiser and the update init block below.
     */
    val settings: StateFlow<AppSettings> = repository.settings.stateIn(
        viewModelScope, SharingStarted.Eagerly, repository.currentBlocking(),
    )

    /**
     * True until the store records completion; in this class only completeWelcomeGate clears it.
     */
    private val mutableShowWelcomeGate = MutableStateFlow(!updateStore.isWelcomeGateCompleted())
    val showWelcomeGate: StateFlow<Boolean> = mutableShowWelcomeGate.asStateFlow()

    /** The Android Auto component is switched along with its setting. */
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch {
            // The flag is read before and after the update, so the component is switched only on a
            // real change. For example, false then true calls updateAndroidAutoComponent(true),
            // while true then true does nothing.
            val androidAuto = repository.settings.first().androidAutoEnabled
            repository.update(transform)
            repository.settings.first().androidAutoEnabled.let { if (it != androidAuto) updateAndroidAutoComponent(it) }
        }
    }

    fun completeWelcomeGate() {
        // It is persisted first so the gate stays closed on the next launch, and then hidden for
        // this run.
        updateStore.markWelcomeGateCompleted()
        mutableShowWelcomeGate.value = false
    }

    fun resetConfirmations() {
        viewModelScope.launch { repository.resetConfirmations() }
    }

    // The tutorial shows on the first run and again when Settings replays it
    private val mutableShowTutorial = MutableStateFlow(!updateStore.isTutorialCompleted())
    val showTutorial: StateFlow<Boolean> = mutableShowTutorial.asStateFlow()

    fun startTutorial() {
        // Only the in-memory flag changes. The stored completion mark is left in place, so an
        // unfinished replay does not come back on the next launch.
        mutableShowTutorial.value = true
    }

    fun completeTutorial() {
        updateStore.markTutorialCompleted()
        mutableShowTutorial.value = false
    }

    init {
        // A StateFlow collector receives the current value first, so the collector sees the stored
        // language at start and again on every change.
        viewModelScope.launch { settings.collect(AppLanguageCollector(this@SettingsViewModel)) }
    }

    /** "system" follows the device, else a language tag: per-app locales from Android 13, the process locale before. */
    internal fun applyLanguage(language: String) {
        // A tag string such as "en-US,fr" becomes a list in that order; an empty list stands for
        // following the device.
        val locales = if (language == "system") LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(language)
        val app = getApplication<Application>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the system keeps the per-app locale; if the service is unavailable,
            // nothing changes.
            app.getSystemService(LocaleManager::class.java)?.applicationLocales = locales
        } else {
            // Before Android 13 an empty list is replaced with the system configuration's locales,
            // so choosing "system" puts the device's locales back.
            val resolved = if (locales.isEmpty) Resources.getSystem().configuration.locales else locales
            LocaleList.setDefault(resolved)
            // The configuration is copied from the current one so only its locales differ, and the
            // new one is then pushed into this app's resources.
            val configuration = Configuration(app.resources.configuration).apply { setLocales(resolved) }
            @Suppress("DEPRECATION")
            app.resources.updateConfiguration(configuration, app.resources.displayMetrics)
        }
    }

    // App update (checked automatically every 6 hours, or from Settings) and what's new
    private val updateApi = AppUpdateApi()
    private val mutableAppUpdate = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val appUpdate: StateFlow<AppUpdateUiState> = mutableAppUpdate.asStateFlow()
    /**
     * Non-null only when the release notes have items for this version in the chosen language and
     * this version has not been marked shown.
     */
    private val mutableWhatsNew = MutableStateFlow(
        ReleaseNotes.itemsFor(AppVersion.name, settings.value.appLanguage)
            .takeIf { it.isNotEmpty() && updateStore.lastShownWhatsNewVersion() != AppVersion.name }
            ?.let { WhatsNewUiState(AppVersion.name, it) },
    )
    val whatsNew: StateFlow<WhatsNewUiState?> = mutableWhatsNew.asStateFlow()

    init {
        // Runs only when automatic checks are enabled and the store reports that a check is due.
        if (settings.value.autoCheckAppUpdates && updateStore.shouldAutoCheck()) checkAppUpdate(automatic = true)
    }

    fun checkAppUpdate() = checkAppUpdate(automatic = false)

    /** An automatic check stays silent when up to date or failing, and skips a dismissed version. */
    private fun checkAppUpdate(automatic: Boolean) {
        // Checking is set at once, even for an automatic check that will end back at Idle.
        mutableAppUpdate.value = AppUpdateUiState.Checking
        viewModelScope.launch {
            // Any exception during the fetch becomes null, which the branches below treat as a
            // failed check.
            val info = withContext(Dispatchers.IO) { runCatching { updateApi.fetchLatest() }.getOrNull() }
            // The check time is recorded whether or not the fetch worked.
            updateStore.markChecked()
            // Branches are tried in order. A newer version is offered unless the check is
            // automatic and that version was dismissed. For example, with 2.1 dismissed, an
            // automatic check ends Idle and a manual one ends Available. Automatic checks never
            // reach Failed or UpToDate.
            mutableAppUpdate.value = when {
                info != null && AppUpdateApi.isNewer(info.versionName, AppVersion.name) &&
                    !(automatic && info.versionName == updateStore.dismissedVersion()) ->
                    AppUpdateUiState.Available(info, AppVersion.name)
                automatic -> AppUpdateUiState.Idle
                info == null -> AppUpdateUiState.Failed(getApplication<Application>().getString(R.string.update_check_failed))
                else -> AppUpdateUiState.UpToDate(AppVersion.name)
            }
        }
    }

    fun downloadAppUpdate() {
        // Does nothing unless an update is currently offered; the info comes from that Available
        // state.
        val info = (appUpdate.value as? AppUpdateUiState.Available)?.info ?: return
        // The file name contains the version, so each version downloads to its own path under
        // cacheDir/updates.
        val apk = File(getApplication<Application>().cacheDir, "updates/GreenTeaSpeak-${info.versionName}.apk")
        // Starts at 0 done, with total -1, before the first progress report.
        mutableAppUpdate.value = AppUpdateUiState.Downloading(info, 0, -1)
        viewModelScope.launch {
            mutableAppUpdate.value = withContext(Dispatchers.IO) {
                runCatching {
                    // Progress is written to the flow from the IO thread. The Ready or Failed
                    // value is assigned after withContext returns, so it replaces the last
                    // progress state.
                    updateApi.downloadApk(info, apk) { done, total ->
                        mutableAppUpdate.value = AppUpdateUiState.Downloading(info, done, total)
                    }
                }.fold({ AppUpdateUiState.Ready(info, it) }, { AppUpdateUiState.Failed(it.message ?: it.javaClass.simpleName) })
            }
        }
    }

    /**
     * Only a version that is currently offered is stored as dismissed, which makes later automatic
     * checks skip it; the state returns to Idle either way.
     */
    fun dismissAppUpdate() {
        (appUpdate.value as? AppUpdateUiState.Available)?.let { updateStore.dismiss(it.info.versionName) }
        mutableAppUpdate.value = AppUpdateUiState.Idle
    }

    fun clearAppUpdateStatus() {
        mutableAppUpdate.value = AppUpdateUiState.Idle
    }

    fun dismissWhatsNew() {
        // Marks this version shown, so the whatsNew initialiser yields null on later launches.
        updateStore.markWhatsNewShown(AppVersion.name)
        mutableWhatsNew.value = null
    }

    // Forum account: login, handshake proof, badges, hoster servers and inbox (all web calls block, so they run on IO)
    internal val accountRepository = GreenTeaAccountRepository(application)
    internal val forumSession = ForumSession()
    internal val badgeApi = ForumBadgeApi()
    internal val hosterControlApi = HosterControlApi()
    internal val inboxApi = ForumInboxApi()
    /**
     * The account and badge flows start from stored values, so the UI has data before any web
     * call.
     */
    private val mutableAccount = MutableStateFlow(accountRepository.loadState())
    val account: StateFlow<GreenTeaAccountState> = mutableAccount.asStateFlow()
    private val mutableForumAvatar = MutableStateFlow<ByteArray?>(null)
    val forumAvatar: StateFlow<ByteArray?> = mutableForumAvatar.asStateFlow()
    private val mutableLoginInProgress = MutableStateFlow(false)
    val loginInProgress: StateFlow<Boolean> = mutableLoginInProgress.asStateFlow()
    private val mutableLoginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = mutableLoginError.asStateFlow()
    private val mutableHandshakeProofFresh = MutableStateFlow(false)
    val handshakeProofFresh: StateFlow<Boolean> = mutableHandshakeProofFresh.asStateFlow()
    private val mutableHandshakeRenewing = MutableStateFlow(false)
    val handshakeRenewing: StateFlow<Boolean> = mutableHandshakeRenewing.asStateFlow()
    private val mutableHandshakeRenewError = MutableStateFlow<String?>(null)
    val handshakeRenewError: StateFlow<String?> = mutableHandshakeRenewError.asStateFlow()
    private val mutableBadgesState = MutableStateFlow(accountRepository.loadBadgesState())
    val badgesState: StateFlow<ForumBadgesState?> = mutableBadgesState.asStateFlow()
    internal val mutableBadgeImages = MutableStateFlow<Map<String, ByteArray>>(emptyMap())
    val badgeImages: StateFlow<Map<String, ByteArray>> = mutableBadgeImages.asStateFlow()
    private val mutableBadgeLoading = MutableStateFlow(false)
    val badgeLoading: StateFlow<Boolean> = mutableBadgeLoading.asStateFlow()
    private val mutableBadgeError = MutableStateFlow<String?>(null)
    val badgeError: StateFlow<String?> = mutableBadgeError.asStateFlow()
    private val mutableHosterServers = MutableStateFlow<List<HosterServer>>(emptyList())
    val hosterServers: StateFlow<List<HosterServer>> = mutableHosterServers.asStateFlow()
    /**
     * Holds the controlKey of each server while its control action is in flight.
     */
    private val mutableHosterBusyIds = MutableStateFlow<Set<String>>(emptySet())
    val hosterBusyIds: StateFlow<Set<String>> = mutableHosterBusyIds.asStateFlow()
    private val mutableHosterControlError = MutableStateFlow<String?>(null)
    val hosterControlError: StateFlow<String?> = mutableHosterControlError.asStateFlow()
    private val mutableForumInbox = MutableStateFlow(ForumInboxUiState())
    val forumInbox: StateFlow<ForumInboxUiState> = mutableForumInbox.asStateFlow()
    private val mutableForumInboxNotice = MutableStateFlow<ForumInboxNotice?>(null)
    val forumInboxNotice: StateFlow<ForumInboxNotice?> = mutableForumInboxNotice.asStateFlow()

    init {
        // The stored session is restored into forumSession before refreshForumAccount asks whether
        // the handshake proof is fresh.
        accountRepository.loadSessionData()?.let(forumSession::restoreSession)
        refreshForumAccount()
        refreshHosterServers() // the main screen lists them too
        // Badge images are prefetched only when a stored badge state exists.
        mutableBadgesState.value?.let { state -> viewModelScope.launch(Dispatchers.IO) { prefetchBadgeImages(state.badges + state.owned) } }
    }

    /**
     * Null when no session is stored; the forum actions below that need it return early without
     * changing any state.
     */
    private fun authKey(): String? = accountRepository.loadSessionData()?.authKey

    /** Re-reads the stored account and the proof's age, and loads the avatar and unread notice of a logged-in account. */
    private fun refreshForumAccount() {
        // Re-read on each call, so it reflects a saveSession or logout that happened just before.
        val account = accountRepository.loadState().also { mutableAccount.value = it }
        mutableHandshakeProofFresh.value = forumSession.isHandshakeProofFresh()
        // Without a session the avatar and unread notice are cleared and no request starts.
        val session = accountRepository.loadSessionData() ?: return run { mutableForumAvatar.value = null; mutableForumInboxNotice.value = null }
        viewModelScope.launch(Dispatchers.IO) {
            // A failed unread fetch clears the notice instead of keeping the old one.
            mutableForumInboxNotice.value = runCatching { inboxApi.fetchUnread(session.authKey, session.rawData) }.getOrNull()
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Candidate URLs are tried in order, and the first one to download with a 2xx status
            // becomes the avatar; if none does, the avatar is null.
            mutableForumAvatar.value = ForumAvatarResolver.collectCandidates(
                session.rawData, session.userId, listOf(account.username, account.displayName), fetchHtmlScraper(),
            ).firstNotNullOfOrNull(::downloadUrl)
        }
    }

    fun loginForum(username: String, password: String) {
        mutableLoginInProgress.value = true
        mutableLoginError.value = null
        viewModelScope.launch {
            // Only the login runs on IO; saving and the follow-up steps run back on
            // viewModelScope's main dispatcher.
            runCatching { withContext(Dispatchers.IO) { loginForumSession(username, password) } }
                .onSuccess { data ->
                    accountRepository.saveSession(data, username.trim())
                    refreshForumAccount()
                    ForumInboxNotificationDispatcher.syncSchedule(getApplication(), hasGreenTeaAccount = true)
                    // Runs after saveSession, because badgeCall reads the auth key from the stored
                    // session.
                    syncBadges()
                }
                .onFailure { mutableLoginError.value = it.message ?: it.javaClass.simpleName }
            // Cleared after success and after failure.
            mutableLoginInProgress.value = false
        }
    }

    fun logoutForum() {
        viewModelScope.launch {
            // The forum session is logged out on IO first. After that, the stored account, the
            // inbox schedule and each in-memory account flow are reset.
            withContext(Dispatchers.IO) { forumSession.logout() }
            accountRepository.logout()
            ForumInboxNotificationDispatcher.syncSchedule(getApplication(), hasGreenTeaAccount = false)
            mutableBadgesState.value = null
            mutableBadgeImages.value = emptyMap()
            mutableHosterServers.value = emptyList()
            mutableForumInbox.value = ForumInboxUiState()
            // Runs last, so the missing session clears the avatar and notice and the account state
            // is re-read.
            refreshForumAccount()
        }
    }

    fun clearLoginError() {
        mutableLoginError.value = null
    }

    fun renewForumHandshake() {
        mutableHandshakeRenewing.value = true
        viewModelScope.launch {
            // On success the renewed session is saved under the current username; on failure the
            // stored session stays as it was.
            runCatching { withContext(Dispatchers.IO) { renewForumSession() } }
                .onSuccess { accountRepository.saveSession(it, account.value.username) }
                .onFailure { mutableHandshakeRenewError.value = it.message ?: it.javaClass.simpleName }
            // Runs in both cases, so the proof freshness flag matches the outcome.
            refreshForumAccount()
            mutableHandshakeRenewing.value = false
        }
    }

    fun clearHandshakeRenewError() {
        mutableHandshakeRenewError.value = null
    }

    fun syncBadges() = badgeCall { syncForumBadges(it) }

    fun equipBadges(ids: List<Int>) = badgeCall { equipForumBadgesState(it, ids) }

    private fun badgeCall(call: suspend (String) -> ForumBadgesState) {
        // Without an auth key nothing starts and the loading flag stays unchanged.
        val authKey = authKey() ?: return
        mutableBadgeLoading.value = true
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { call(authKey) } }
                .onSuccess { state ->
                    accountRepository.saveBadgesState(state)
                    mutableBadgesState.value = state
                    withContext(Dispatchers.IO) { prefetchBadgeImages(state.badges + state.owned) }
                }
                .onFailure { mutableBadgeError.value = it.message ?: it.javaClass.simpleName }
            mutableBadgeLoading.value = false
        }
    }

    fun clearBadgeError() {
        mutableBadgeError.value = null
    }

    /** The panel's servers, plus those the forum data names under a hoster licence, marked running from the weblist. */
    fun refreshHosterServers() {
        // Needs a stored session; otherwise the current list is kept.
        val session = accountRepository.loadSessionData() ?: return
        val account = account.value
        viewModelScope.launch {
            mutableHosterServers.value = withContext(Dispatchers.IO) {
                // Panel servers are merged with those derived from the forum data (premium flag
                // and username), then enriched from the weblist; a null weblist counts as empty.
                val owned = HosterServers.merge(
                    fetchHosterServersFromPanel(session.authKey),
                    HosterServers.visible(account.premium, session.rawData, account.username),
                )
                HosterServers.enrich(owned, hosterWeblist().orEmpty())
            }
        }
    }

    fun controlHosterServer(server: HosterServer, action: HosterControlAction) {
        val authKey = authKey() ?: return
        // The server stays in the busy set for the whole call, however the call ends.
        mutableHosterBusyIds.update { it + server.controlKey }
        viewModelScope.launch {
            // The call returns a Result, so its failure is read with onFailure instead of being
            // wrapped in runCatching here.
            withContext(Dispatchers.IO) { controlHosterServerResult(authKey, server, action) }
                .onFailure { mutableHosterControlError.value = it.message ?: it.javaClass.simpleName }
            mutableHosterBusyIds.update { it - server.controlKey }
            // The list is reloaded after every action, whether it succeeded or failed.
            refreshHosterServers()
        }
    }

    fun clearHosterControlError() {
        mutableHosterControlError.value = null
    }

    fun loadForumInbox() {
        val authKey = authKey() ?: return
        mutableForumInbox.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { loadForumInboxResult(authKey) }
            // Success replaces the conversation list. Failure keeps the old list and stores the
            // message, which may be null.
            mutableForumInbox.update { state ->
                result.fold({ state.copy(loading = false, conversations = it) }, { state.copy(loading = false, error = it.message) })
            }
        }
    }

    fun openForumConversation(conversation: ForumConversation) {
        val authKey = authKey() ?: return
        // Shares the loading and error fields with the inbox list.
        mutableForumInbox.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { openForumConversationResult(authKey, conversation) }
            mutableForumInbox.update { state ->
                result.fold({ state.copy(loading = false, detail = it) }, { state.copy(loading = false, error = it.message) })
            }
        }
    }

    fun closeForumConversation() {
        mutableForumInbox.update { it.copy(detail = null) }
    }

    /** Replies in the open conversation, then loads it again so the reply shows. */
    fun sendForumReply(message: String) {
        val authKey = authKey() ?: return
        // Needs an open conversation. Its detail is captured now, so the reply goes to that
        // conversation even if another is opened meanwhile.
        val detail = forumInbox.value.detail ?: return
        mutableForumInbox.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { sendForumReply(authKey, detail, message) }
            mutableForumInbox.update { it.copy(sending = false, error = result.exceptionOrNull()?.message) }
            // Reopening the same conversation sets loading again and replaces detail with the
            // fresh copy.
            if (result.isSuccess) openForumConversation(detail.conversation)
        }
    }

    fun composeForumMessage(recipient: String, message: String) {
        val authKey = authKey() ?: return
        mutableForumInbox.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            // Any exception becomes the error message; on success the inbox list is loaded again.
            val result = runCatching { withContext(Dispatchers.IO) { composeForumMessage(authKey, recipient, message) } }
            mutableForumInbox.update { it.copy(sending = false, error = result.exceptionOrNull()?.message) }
            if (result.isSuccess) loadForumInbox()
        }
    }

    /** A blocking GET of a page (avatar look-up on profile pages); null on any failure. */
    internal fun fetchHtml(url: String): String? = downloadUrl(url)?.toString(Charsets.UTF_8)

    /** A blocking GET of a URL's bytes (avatars, badge images); null unless 2xx. */
    internal fun downloadUrl(url: String): ByteArray? = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Connecting and reading may each wait up to 15 seconds.
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("User-Agent", GtsClientUserAgent.value)
        try {
            // A status outside 200..299 gives null without reading the body. Exceptions, including
            // those raised by responseCode, become null through runCatching.
            if (connection.responseCode in 200..299) connection.inputStream.use { it.readBytes() } else null
        } finally {
            // The connection is disconnected in every case, including after a read error.
            connection.disconnect()
        }
    }.getOrNull()
}
