/*
 * Shows a voice-chat session on an Android Auto screen. It binds to TeamSpeakService while the
 * screen is started and redraws whenever the service's state flow produces a different
 * CarSessionView. On each start it reloads settings and saved servers off the main thread, then
 * binds; on stop it cancels the collector and unbinds. onGetTemplate chooses between a disabled
 * message, a server picker when not connected, and a drive list with channels and a talk or mute
 * action when connected. Clicks either call the bound binder or go through TeamSpeakService's
 * static helpers, and each state change ends in invalidate() so the host requests a fresh
 * template.
 */
package io.github.belnenor.app.car

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.github.belnenor.app.MainActivity
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.settings.SavedServersRepository
import io.github.belnenor.protocol.DEFAULT_TS3_PORT
import io.github.belnenor.protocol.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class CarSessionScreen(
	carContext: CarContext,
) : Screen(carContext) {
	/**
	 * Non-null only between onServiceConnected and a disconnect or unbind; click handlers call it
	 * with ?. so a tap while unbound does nothing.
	 */
	private var binder: TeamSpeakService.SessionBinder? = null
	/**
	 * Cancelled before a replacement is launched, so only one collector writes view at a time.
	 */
	private var collectJob: Job? = null
	/**
	 * True only when bindService reported success; stops a second bind on repeated onStart and an
	 * unbind of a connection that was never bound.
	 */
	private var bound = false
	/**
	 * Built from a default service state so a template can be produced before the service
	 * connects.
	 */
	private var view: CarSessionView = CarSessionView.from(TeamSpeakServiceState())
	private var favorites: List<SavedServer> = emptyList()
	/**
	 * Starts true so the picker shows until refreshLocalData has read the real setting.
	 */
	private var featureEnabled = true
	private var lastServer: SavedServer? = null

	private val connection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
			// A binder of any other type is ignored, leaving binder null and no collector running.
			val sessionBinder = service as? TeamSpeakService.SessionBinder ?: return
			binder = sessionBinder
			collectJob?.cancel()
			// Runs in the screen's lifecycleScope, so collection also ends when the screen's
			// lifecycle is destroyed.
			collectJob = lifecycleScope.launch {
				sessionBinder.state
					.map(CarSessionView::from)
					.distinctUntilChanged()
					.collect { nextView ->
						view = nextView
						invalidate()
					}
			}
			invalidate()
		}

		override fun onServiceDisconnected(name: ComponentName?) {
			// The binder goes away but view keeps the last state, so the screen still shows what
			// it last knew.
			collectJob?.cancel()
			collectJob = null
			binder = null
			invalidate()
		}
	}

	init {
		lifecycle.addObserver(
			object : DefaultLifecycleObserver {
				// Fires on every return to the screen, so favourites and the feature flag are
				// re-read each time it becomes visible.
				override fun onStart(owner: LifecycleOwner) {
					refreshLocalData()
					bindSession()
				}

				override fun onStop(owner: LifecycleOwner) {
					unbindSession()
				}
			},
		)
	}

	override fun onGetTemplate(): Template {
		if (!featureEnabled) {
			return disabledTemplate()
		}
		return if (view.connected) {
			connectedTemplate(view)
		} else {
			disconnectedTemplate(view)
		}
	}

	private fun disabledTemplate(): Template {
		return MessageTemplate.Builder(carContext.getString(R.string.car_disabled))
			.setTitle(carContext.getString(R.string.app_name))
			.setHeaderAction(Action.APP_ICON)
			.addAction(openPhoneAction())
			.build()
	}

	/**
	 * Rows go status, last server, up to MAX_FAVORITES saved servers, then open on phone; if there
	 * is neither a last server nor any favourite the list is not used and a message template is
	 * returned.
	 */
	private fun disconnectedTemplate(current: CarSessionView): Template {
		// Non-null whenever lastServer is set, and otherwise built from the host in the current
		// view.
		val reconnectTarget = reconnectTarget(current)
		val itemListBuilder = ItemList.Builder()
		itemListBuilder.addItem(
			Row.Builder()
				.setTitle(statusTitle(current))
				.addText(statusSubtitle(current))
				.build(),
		)

		// Copied to a local so the click lambda keeps this value even if refreshLocalData replaces
		// the field later.
		val lastServer = lastServer
		if (lastServer != null) {
			// ParkedOnlyOnClickListener only delivers the click while the car is parked, so
			// connecting from this row needs the car stopped.
			itemListBuilder.addItem(
				Row.Builder()
					.setTitle(carContext.getString(R.string.car_connect_last))
					.addText(lastServer.displayLabel)
					.setOnClickListener(
						ParkedOnlyOnClickListener.create {
							connectServer(lastServer)
						},
					)
					.build(),
			)
		}

		// With 10 saved servers only the first 6 get rows.
		favorites.take(MAX_FAVORITES).forEach { server ->
			itemListBuilder.addItem(
				Row.Builder()
					.setTitle(server.displayLabel)
					.addText(server.addressInput)
					.setOnClickListener(
						ParkedOnlyOnClickListener.create {
							connectServer(server)
						},
					)
					.build(),
			)
		}

		itemListBuilder.addItem(
			Row.Builder()
				.setTitle(carContext.getString(R.string.car_open_phone))
				.setOnClickListener(
					ParkedOnlyOnClickListener.create {
						openPhone()
					},
				)
				.build(),
		)

		if (favorites.isEmpty() && lastServer == null) {
			return MessageTemplate.Builder(carContext.getString(R.string.car_no_favorites))
				.setTitle(carContext.getString(R.string.app_name))
				.setHeaderAction(Action.APP_ICON)
				.addAction(openPhoneAction())
				.build()
		}

		val actionStripBuilder = ActionStrip.Builder()
		// Unlike the rows, this action uses a plain listener, so a reconnect can be started
		// without being parked.
		if (reconnectTarget != null) {
			actionStripBuilder.addAction(
				Action.Builder()
					.setTitle(carContext.getString(R.string.car_reconnect_now))
					.setOnClickListener { connectServer(reconnectTarget) }
					.build(),
			)
		} else {
			// A list's action strip takes one titled action; the list has its own open-on-phone row.
			actionStripBuilder.addAction(openPhoneAction())
		}

		return ListTemplate.Builder()
			.setTitle(carContext.getString(R.string.car_connect_title))
			.setHeaderAction(Action.APP_ICON)
			.setSingleList(itemListBuilder.build())
			.setActionStrip(actionStripBuilder.build())
			.build()
	}

	private fun connectedTemplate(current: CarSessionView): Template {
		val itemListBuilder = ItemList.Builder()
			.addItem(
				Row.Builder()
					.setTitle(statusTitle(current))
					.addText(statusSubtitle(current))
					.build(),
			)
			.addItem(
				Row.Builder()
					.setTitle(carContext.getString(R.string.car_drive_mode_title))
					.addText(carContext.getString(R.string.car_drive_mode_subtitle))
					.build(),
			)
			// A row, as the action strip takes only one titled action: talk or mute.
			.addItem(
				Row.Builder()
					.setTitle(carContext.getString(R.string.car_disconnect))
					.setOnClickListener { TeamSpeakService.disconnect(carContext) }
					.build(),
			)

		// Blank channel names get no row.
		if (current.channelName.isNotBlank()) {
			itemListBuilder.addItem(
				Row.Builder()
					.setTitle(carContext.getString(R.string.car_channel))
					.addText(current.channelName)
					.build(),
			)
		}

		if (current.channels.isNotEmpty()) {
			itemListBuilder.addItem(
				Row.Builder()
					.setTitle(carContext.getString(R.string.car_channels_title))
					.build(),
			)
			// Blank names are dropped before the cap, so up to 12 named channels appear even if
			// unnamed ones come first.
			current.channels
				.filter { it.name.isNotBlank() }
				.take(MAX_CAR_CHANNELS)
				.forEach { channel ->
					val isCurrent = current.currentChannelId?.let { it == channel.id } ?: false
					itemListBuilder.addItem(
						Row.Builder()
							.setTitle(channel.name)
							.addText(carContext.getString(R.string.car_join_channel, channel.name))
							.setBrowsable(!isCurrent)
							.setOnClickListener(
								ParkedOnlyOnClickListener.create {
									if (!isCurrent) {
										binder?.joinChannel(channel.id, "")
									}
								},
							)
							.build(),
					)
				}
		}

		val actionStrip = ActionStrip.Builder()
		// The strip holds one titled action: push-to-talk when the view asks for it, otherwise the
		// microphone mute toggle.
		if (current.showPushToTalk) {
			actionStrip.addAction(
				Action.Builder()
					.setTitle(
						if (current.isTransmitting) {
							carContext.getString(R.string.notification_ptt_stop)
						} else {
							carContext.getString(R.string.notification_ptt)
						},
					)
					.setOnClickListener { binder?.togglePushToTalk() }
					.build(),
			)
		} else {
			actionStrip.addAction(
				Action.Builder()
					.setTitle(
						if (current.microphoneMuted) {
							carContext.getString(R.string.notification_unmute)
						} else {
							carContext.getString(R.string.notification_mute)
						},
					)
					.setOnClickListener {
						// Reads the live service state at click time, since current was captured
						// when the template was built and may be stale; it falls back to that
						// captured value only when no binder state is available.
						val currentMuted = binder?.state?.value?.microphoneMuted ?: current.microphoneMuted
						binder?.setMicrophoneMuted(!currentMuted)
					}
					.build(),
			)
		}

		return ListTemplate.Builder()
			.setTitle(carContext.getString(R.string.car_drive_title))
			.setHeaderAction(Action.APP_ICON)
			.setSingleList(itemListBuilder.build())
			.setActionStrip(actionStrip.build())
			.build()
	}

	private fun statusTitle(current: CarSessionView): String {
		// A blank server name falls back to the app name for the phases that show a name.
		val serverName = current.serverName.ifBlank { carContext.getString(R.string.app_name) }
		// The when covers each ConnectionPhase; ERROR and DISCONNECTED strings take no server
		// name.
		return when (current.phase) {
			io.github.belnenor.protocol.ConnectionPhase.CONNECTING ->
				carContext.getString(R.string.car_state_connecting, serverName)
			io.github.belnenor.protocol.ConnectionPhase.RECONNECTING ->
				carContext.getString(R.string.car_state_reconnecting, serverName)
			io.github.belnenor.protocol.ConnectionPhase.DISCONNECTING ->
				carContext.getString(R.string.car_state_disconnecting, serverName)
			io.github.belnenor.protocol.ConnectionPhase.CONNECTED ->
				carContext.getString(R.string.car_state_connected, serverName)
			io.github.belnenor.protocol.ConnectionPhase.ERROR ->
				carContext.getString(R.string.car_state_error)
			io.github.belnenor.protocol.ConnectionPhase.DISCONNECTED ->
				carContext.getString(R.string.car_state_disconnected)
		}
	}

	/**
	 * Connected: online count plus talking or silent. Otherwise statusDetail if non-blank, else
	 * the ready string.
	 */
	private fun statusSubtitle(current: CarSessionView): String {
		return if (current.phase == io.github.belnenor.protocol.ConnectionPhase.CONNECTED) {
			carContext.getString(
				R.string.car_online_status,
				current.onlineCount,
				if (current.isTransmitting) {
					carContext.getString(R.string.car_talking)
				} else {
					carContext.getString(R.string.car_silent)
				},
			)
		} else {
			current.statusDetail?.takeIf { it.isNotBlank() } ?: carContext.getString(R.string.car_status_ready)
		}
	}

	/**
	 * Example: no lastServer, serverHost " host ", serverPort null gives host "host", port
	 * DEFAULT_TS3_PORT, explicitPort true and a name taken from serverName or, if blank, "host".
	 */
	private fun reconnectTarget(current: CarSessionView): SavedServer? {
		lastServer?.let { return it.normalized() }
		val hostInput = current.serverHost?.trim().orEmpty()
		val port = current.serverPort ?: DEFAULT_TS3_PORT
		if (hostInput.isBlank()) {
			return null
		}
		val displayName = current.serverName.ifBlank { hostInput }
		return SavedServer(
			name = displayName,
			host = hostInput,
			port = port,
			explicitPort = true,
		).normalized()
	}

	/**
	 * A server that fails validation is dropped with no feedback. Otherwise the view is set to
	 * CONNECTING with the server's label before the service is asked to connect, so the screen
	 * reacts at once until the service's own state replaces it.
	 */
	private fun connectServer(server: SavedServer) {
		val normalized = server.normalized()
		if (normalized.validationError() != null) {
			return
		}
		val config = ServerConfig(
			host = normalized.host,
			port = normalized.port,
			nickname = normalized.nickname,
			password = normalized.password,
			privilegeKey = normalized.privilegeKey,
			explicitPort = normalized.explicitPort,
		).normalized()
		view = view.copy(
			phase = io.github.belnenor.protocol.ConnectionPhase.CONNECTING,
			serverName = normalized.displayLabel,
		)
		invalidate()
		TeamSpeakService.connect(carContext, config)
	}

	private fun openPhone() {
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from this non-activity context.
		carContext.startActivity(
			Intent(carContext, MainActivity::class.java)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
		)
	}

	private fun openPhoneAction(): Action {
		val icon = CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_notification)).build()
		return Action.Builder()
			.setTitle(carContext.getString(R.string.car_open_phone))
			.setIcon(icon)
			.setOnClickListener(ParkedOnlyOnClickListener.create { openPhone() })
			.build()
	}

	private fun refreshLocalData() {
		lifecycleScope.launch {
			// Settings and servers are read on Dispatchers.IO because currentBlocking blocks; the
			// fields are assigned back after withContext returns, not from the IO thread.
			val (enabled, savedServers, lastConnected) = withContext(Dispatchers.IO) {
				val settingsRepository = AppSettingsRepository(carContext)
				val settings = settingsRepository.currentBlocking()
				val serversRepository = SavedServersRepository(carContext)
				val servers = serversRepository.servers.value
				val lastHost = settings.lastHost.trim().takeIf { it.isNotBlank() }
				// A missing or non-numeric saved port, such as "abc", becomes DEFAULT_TS3_PORT.
				val lastPort = settings.lastPort.toIntOrNull() ?: DEFAULT_TS3_PORT
				// A saved server matching the last host and port is preferred, keeping its own
				// fields; otherwise one is built from the last nickname and port in settings.
				val lastKnown = lastHost?.let { host ->
					servers.firstOrNull { server -> server.matchesEndpoint(host, lastPort) }
						?: SavedServer(
							name = host,
							host = host,
							port = lastPort,
							nickname = settings.lastNickname,
							explicitPort = settings.lastExplicitPort,
						)
				}
				Triple(settings.androidAutoEnabled, servers, lastKnown)
			}
			featureEnabled = enabled
			favorites = savedServers
			lastServer = lastConnected
			invalidate()
		}
	}

	private fun bindSession() {
		if (bound) {
			return
		}
		// If bindService returns false, bound stays false and the next onStart tries again.
		bound = carContext.bindService(
			Intent(carContext, TeamSpeakService::class.java),
			connection,
			Context.BIND_AUTO_CREATE,
		)
	}

	private fun unbindSession() {
		// The collector and binder are cleared even when the bind had failed, so no stale binder
		// remains.
		collectJob?.cancel()
		collectJob = null
		binder = null
		if (!bound) {
			return
		}
		bound = false
		// runCatching swallows any exception thrown while unbinding, so onStop never fails here.
		runCatching { carContext.unbindService(connection) }
	}

	companion object {
		/**
		 * Caps on saved-server rows and channel rows in the car lists.
		 */
		private const val MAX_FAVORITES = 6
		private const val MAX_CAR_CHANNELS = 12
	}
}
