/*
 * Draws the home-screen session widget from a SessionWidgetSnapshot and publishes it to every
 * placed instance. publish stores the snapshot through SessionWidgetStore and then draws it, while
 * refresh redraws whatever the store last held. Both route drawing through postToMainThread, so
 * AppWidgetManager updates happen on the main thread. buildRemoteViews turns one snapshot plus a
 * widget's size options into RemoteViews, choosing labels, button visibility and the status-dot
 * color, and wires each button to an explicit broadcast back to SessionHomeWidgetProvider.
 */
package io.github.belnenor.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import io.github.belnenor.app.R
import io.github.belnenor.protocol.ConnectionPhase

internal object SessionWidgetUpdater {
    /**
     * Saves before drawing so that a later refresh reads this same snapshot; the draw itself uses
     * the passed snapshot directly rather than reloading it.
     */
    fun publish(context: Context, snapshot: SessionWidgetSnapshot) {
        val appContext = context.applicationContext
        SessionWidgetStore.save(appContext, snapshot)
        postToMainThread { push(appContext, snapshot) }
    }

    fun publishIdleFavorite(context: Context) {
        val appContext = context.applicationContext
        val (title, count) = SessionWidgetActions.selectedFavoriteLabel(appContext)
        val cached = SessionWidgetStore.load(appContext)
        // While the cached state says a session is connected or busy, the stored snapshot wins and
        // is only redrawn, so choosing a favorite does not hide a live session. Otherwise a
        // disconnected snapshot for the selected favorite replaces it.
        if (cached.connected || cached.busy) {
            refresh(appContext)
        } else {
            publish(appContext, SessionWidgetSnapshot.disconnected(title, count))
        }
    }

    /**
     * Redraws from storage only, without changing what is stored.
     */
    fun refresh(context: Context) {
        val appContext = context.applicationContext
        postToMainThread { push(appContext, SessionWidgetStore.load(appContext)) }
    }

    /**
     * Runs the block inline when already on the main looper, so a main-thread publish draws
     * synchronously. From any other thread the block is queued on the main looper and runs later.
     */
    private fun postToMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    private fun push(context: Context, snapshot: SessionWidgetSnapshot) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(
            ComponentName(context, SessionHomeWidgetProvider::class.java),
        )
        // Each placed widget gets its own RemoteViews because the layout depends on that
        // instance's size options; with no widget placed, nothing is built.
        if (ids.isEmpty()) return
        for (id in ids) {
            val options = manager.getAppWidgetOptions(id)
            val views = buildRemoteViews(context, snapshot, options)
            manager.updateAppWidget(id, views)
        }
    }

    internal fun buildRemoteViews(
        context: Context,
        snapshot: SessionWidgetSnapshot,
        options: Bundle? = null,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.session_widget)
        // Missing options or a missing height key give 0, which lies outside 1..89, so a widget of
        // unknown size keeps the subtitle. For example, 80 dp hides it and 90 dp shows it.
        val minHeightDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
        // Short widgets have no room for the subtitle line.
        val compactHeight = minHeightDp in 1..89

        views.setTextViewText(R.id.widget_title, titleText(context, snapshot))
        views.setTextViewText(R.id.widget_subtitle, subtitleText(context, snapshot))
        views.setViewVisibility(
            R.id.widget_subtitle,
            if (compactHeight) View.GONE else View.VISIBLE,
        )

        // Every click target is an explicit broadcast to SessionHomeWidgetProvider with its own
        // action string and request code. This keeps the seven PendingIntents distinct, and each
        // tap reaches the provider with the action naming its button.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            broadcast(context, "io.github.belnenor.widget.OPEN", requestCode = 10),
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_cycle,
            broadcast(context, "io.github.belnenor.widget.CYCLE_FAVORITE", requestCode = 15),
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_connect,
            broadcast(context, "io.github.belnenor.widget.CONNECT", requestCode = 11),
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_mute,
            broadcast(context, "io.github.belnenor.widget.TOGGLE_MIC", requestCode = 12),
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_ptt,
            broadcast(context, "io.github.belnenor.widget.TOGGLE_PTT", requestCode = 13),
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_away,
            broadcast(context, "io.github.belnenor.widget.TOGGLE_AWAY", requestCode = 16),
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_disconnect,
            broadcast(context, "io.github.belnenor.widget.DISCONNECT", requestCode = 14),
        )

        // Each draw hands a fresh RemoteViews to updateAppWidget, so every visibility is set here
        // explicitly. The cycle and connect buttons follow snapshot flags, and the mute, talk and
        // away buttons appear only when connected.
        views.setViewVisibility(
            R.id.widget_btn_cycle,
            if (snapshot.canCycleFavorite) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.widget_btn_connect,
            if (snapshot.showConnect) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.widget_session_actions,
            if (snapshot.showSessionControls) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.widget_btn_mute,
            if (snapshot.connected) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.widget_btn_ptt,
            if (snapshot.connected) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.widget_btn_away,
            if (snapshot.connected) View.VISIBLE else View.GONE,
        )
        // Labels follow the current state: for example, microphoneMuted true selects
        // widget_action_unmute, and pttActive true selects widget_action_talk_stop.
        views.setTextViewText(
            R.id.widget_btn_mute,
            context.getString(
                if (snapshot.microphoneMuted) R.string.widget_action_unmute
                else R.string.widget_action_mute,
            ),
        )
        views.setTextViewText(
            R.id.widget_btn_ptt,
            context.getString(
                if (snapshot.pttActive) R.string.widget_action_talk_stop
                else R.string.widget_action_talk,
            ),
        )
        views.setTextViewText(
            R.id.widget_btn_away,
            context.getString(
                if (snapshot.awayActive) R.string.widget_action_back
                else R.string.widget_action_away,
            ),
        )
        views.setTextViewText(
            R.id.widget_btn_disconnect,
            context.getString(R.string.widget_action_disconnect),
        )

        // Branch order matters: away is checked before the microphone, so a connected, away,
        // unmuted session shows the busy color rather than live. A session that is busy but not
        // connected also shows busy, and everything else is idle.
        val dotColor = when {
            snapshot.connected && snapshot.awayActive -> R.color.widget_status_busy
            snapshot.connected && !snapshot.microphoneMuted -> R.color.widget_status_live
            snapshot.connected -> R.color.widget_status_muted
            snapshot.busy -> R.color.widget_status_busy
            else -> R.color.widget_status_idle
        }
        // RemoteViews.setInt invokes the named method on the view, so widget_status_dot must be a
        // view type that has setColorFilter(int), such as ImageView.
        views.setInt(R.id.widget_status_dot, "setColorFilter", context.getColor(dotColor))

        return views
    }

    /**
     * A blank server title, which is what load returns when nothing was stored, falls back to the
     * app name.
     */
    internal fun titleText(context: Context, snapshot: SessionWidgetSnapshot): String =
        snapshot.serverTitle.ifBlank {
            context.getString(R.string.app_name)
        }

    /**
     * This when has no else branch, so it compiles only while it covers every ConnectionPhase
     * constant; a new phase needs a branch here.
     */
    internal fun subtitleText(context: Context, snapshot: SessionWidgetSnapshot): String = when (snapshot.phase) {
        ConnectionPhase.CONNECTING ->
            context.getString(R.string.widget_status_connecting)
        ConnectionPhase.RECONNECTING ->
            context.getString(R.string.widget_status_reconnecting)
        ConnectionPhase.DISCONNECTING ->
            context.getString(R.string.widget_status_disconnecting)
        ConnectionPhase.ERROR ->
            context.getString(R.string.widget_status_error)
        ConnectionPhase.CONNECTED -> {
            // Parts go in a fixed order (channel, online count, away, muted) and are joined with "
            // · ". A blank channel is skipped, so a muted session with a blank channel gives the
            // count text followed by the muted label.
            val parts = buildList {
                if (snapshot.channelName.isNotBlank()) add(snapshot.channelName)
                // onlineCount is passed twice: once to pick the plural form and once as the format
                // argument.
                add(
                    context.resources.getQuantityString(
                        R.plurals.widget_online,
                        snapshot.onlineCount,
                        snapshot.onlineCount,
                    ),
                )
                if (snapshot.awayActive) {
                    add(context.getString(R.string.status_away))
                }
                if (snapshot.microphoneMuted) {
                    add(context.getString(R.string.status_mic_muted))
                }
            }
            parts.joinToString(" · ").ifBlank { context.getString(R.string.status_connected) }
        }
        // A blank title gives the idle text, and a favorite count of 3 gives the pick text
        // formatted with 3. A count of 0 or 1 with a title gives the ready text.
        ConnectionPhase.DISCONNECTED -> when {
            snapshot.serverTitle.isBlank() ->
                context.getString(R.string.widget_status_idle)
            snapshot.favoriteCount > 1 ->
                context.getString(R.string.widget_status_favorite_pick, snapshot.favoriteCount)
            else -> context.getString(R.string.widget_status_ready)
        }
    }

    /**
     * FLAG_IMMUTABLE declares the mutability that apps targeting Android 12 or later must state.
     * FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
     */
    private fun broadcast(context: Context, action: String, requestCode: Int) = PendingIntent.getBroadcast(
        context,
        requestCode,
        Intent(context, SessionHomeWidgetProvider::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
