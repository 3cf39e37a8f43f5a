/*
 * Creates SessionHomeWidgetProvider widgets through Robolectric's shadow AppWidgetManager and
 * reads the inflated views the way a launcher shows them. Saved servers are written through
 * SavedServersRepository first, because the widget's title and targets come from the favorite
 * shown. click() plays the host: it performs the view's click, drains the main looper, then
 * delivers the next recorded service start that has an action. await polls the service binder's
 * state and the widget text together, with the main looper pumped between checks.
 */
package io.github.belnenor.app.widget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.settings.SavedServersRepository
import io.github.belnenor.protocol.ConnectionPhase
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ts3server.StandInServer

/** The home-screen widget as the launcher shows it, its buttons driving the voice service on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SessionWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started on construction; JUnit builds a new instance per test, so each test gets its own
     * server and service.
     */
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt")).apply { start() }
    private val service = Robolectric.buildService(TeamSpeakService::class.java).create()
    /**
     * Reads the binder's current state value on every access.
     */
    private val state get() = (service.get().onBind(null) as TeamSpeakService.SessionBinder).state.value

    @After fun stop() {
        // The service is destroyed before the server goes down.
        service.destroy()
        server.stop()
    }

    /** The host's part: a widget click sends its broadcast, and the service start it asks for runs on the service. */
    private fun click(view: View, id: Int) {
        view.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The started service is only recorded, so the first recorded intent with an action is
        // delivered by hand, like a real start.
        service.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }).startCommand(0, 0)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // Fails with IllegalStateException carrying the last state.
            check(System.currentTimeMillis() < end) { "timed out: $state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun connectAndMuteFromTheWidgetReachTheServerAndTheWidgetRedraws() {
        // The saved server carries the test server's port as an explicit port.
        runBlocking { SavedServersRepository(app).upsert(SavedServer(name = "Stand-in", host = "127.0.0.1", port = server.port, nickname = "Alice", explicitPort = true)) }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.getViewFor(widgets.createWidget(SessionHomeWidgetProvider::class.java, R.layout.session_widget))
        val text = { id: Int -> widget.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("Stand-in", text(R.id.widget_title))

        click(widget, R.id.widget_btn_connect)
        // Once connected, the title switches from the saved name to the name the server reports.
        await { state.status.phase == ConnectionPhase.CONNECTED && text(R.id.widget_title) == "TS3 Stand-in Server" }
        // While unmuted, the button offers mute.
        assertEquals(app.getString(R.string.widget_action_mute), text(R.id.widget_btn_mute))

        click(widget, R.id.widget_btn_mute)
        // Null until the own client appears among the participants.
        val own = { state.snapshot.participants.firstOrNull { it.id == state.snapshot.ownClientId } }
        // Both the server-side mute flag and the button's label must change before the wait ends.
        await { own()?.isInputMuted == true && text(R.id.widget_btn_mute) == app.getString(R.string.widget_action_unmute) }
    }

    @Test fun firstNextStepsFromTheFavoriteShown() {
        // Two favorites saved in order without a port; the widget shows the first one.
        runBlocking { listOf("One", "Two").forEach { SavedServersRepository(app).upsert(SavedServer(name = it, host = "127.0.0.1", nickname = "Alice")) } }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.getViewFor(widgets.createWidget(SessionHomeWidgetProvider::class.java, R.layout.session_widget))
        assertEquals("One", widget.findViewById<TextView>(R.id.widget_title)!!.text.toString())
        // Cycling starts no service, so idling the main looper is enough for the redraw.
        widget.findViewById<View>(R.id.widget_btn_cycle)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Two", widget.findViewById<TextView>(R.id.widget_title)!!.text.toString())
    }
}
