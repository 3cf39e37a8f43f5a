/*
 * Sends the home-screen widget's lifecycle callbacks and button broadcasts to the session helpers.
 * A widget update republishes the idle favorite view, and an options change refreshes the view.
 * Each known action string goes to SessionWidgetActions or straight to TeamSpeakService.
 */
package io.github.belnenor.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.github.belnenor.app.service.TeamSpeakService

/** The home-screen widget: draws [SessionWidgetUpdater]'s views and runs their button broadcasts. */
class SessionHomeWidgetProvider : AppWidgetProvider() {

    /**
     * The manager and ids are not used; publishIdleFavorite takes only the context.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        SessionWidgetUpdater.publishIdleFavorite(context)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        SessionWidgetUpdater.refresh(context)
    }

    /**
     * Any other action, including the framework's own update and options broadcasts, must reach
     * super.onReceive, or onUpdate and onAppWidgetOptionsChanged would never be called.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "io.github.belnenor.widget.OPEN" -> SessionWidgetActions.open(context)
            "io.github.belnenor.widget.CYCLE_FAVORITE" -> SessionWidgetActions.cycleFavorite(context)
            "io.github.belnenor.widget.CONNECT" -> SessionWidgetActions.connect(context)
            "io.github.belnenor.widget.TOGGLE_MIC" -> SessionWidgetActions.sessionAction(context, TeamSpeakService.ACTION_TOGGLE_MUTE)
            "io.github.belnenor.widget.TOGGLE_PTT" -> SessionWidgetActions.sessionAction(context, TeamSpeakService.ACTION_TOGGLE_PTT)
            "io.github.belnenor.widget.TOGGLE_AWAY" -> SessionWidgetActions.sessionAction(context, TeamSpeakService.ACTION_TOGGLE_AWAY)
            "io.github.belnenor.widget.DISCONNECT" -> TeamSpeakService.disconnect(context)
            else -> super.onReceive(context, intent)
        }
    }
}
