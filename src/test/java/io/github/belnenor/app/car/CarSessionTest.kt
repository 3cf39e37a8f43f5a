/*
 * Runs the Android Auto session under androidx.car.app's testing controllers, against a real
 * TeamSpeakService and a local StandInServer whose channels come from a file. startScreen makes
 * bindService return that service's binder, creates the session and resumes its top screen.
 * awaitTemplate then polls the templates that screen has returned until the latest one matches.
 * One test connects to a saved favourite and reads the channel rows of the connected template. The
 * other turns the car app off in settings and expects the disabled message.
 */
package io.github.belnenor.app.car

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.settings.SavedServersRepository
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ts3server.StandInServer

/** The Android Auto session under androidx.car.app's test host, on the voice service and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CarSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started when the test instance is built; the test reads back its port through server.port.
     */
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt")).apply { start() }
    /**
     * Created but not started; the test later hands it the connect intent that the screen sends.
     */
    private val service = Robolectric.buildService(TeamSpeakService::class.java).create()
    private val carContext = TestCarContext.createCarContext(app)

    @After fun stop() {
        service.destroy()
        server.stop()
    }

    /** The session's screen, started; the host asks for its template after every invalidate. */
    private fun startScreen(): ScreenController {
        // Every bindService for TeamSpeakService gets this service's own binder, so the session
        // talks to the instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TeamSpeakService::class.java), service.get().onBind(null))
        SessionController(GreenTeaSpeakCarSession(), carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        // The top screen the session pushed is moved to RESUMED, so the host asks it for
        // templates.
        return ScreenController(carContext.getCarService(ScreenManager::class.java).top).moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Each round idles the main looper so that posted invalidations run, then checks only the most
     * recent template; after 15 s it fails and names that template.
     */
    private inline fun <reified T> ScreenController.awaitTemplate(crossinline match: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            templatesReturned.lastOrNull()?.let { if (it is T && match(it)) return it }
            check(System.currentTimeMillis() < end) { "timed out: ${templatesReturned.lastOrNull()}" }
            Thread.sleep(20)
        }
    }

    /**
     * Expects a template with a single list whose items are all Rows, and throws otherwise.
     */
    private val ListTemplate.rows get() = singleList!!.items.map { it as Row }

    @Test fun favouritesConnectAndTheConnectedTemplateListsTheServersChannels() {
        // Saved with the server's port so that the favourites list has a row to click.
        runBlocking { SavedServersRepository(app).upsert(SavedServer(name = "Stand-in", host = "127.0.0.1", port = server.port, nickname = "Alice", explicitPort = true)) }
        val screen = startScreen()
        val favourites = screen.awaitTemplate<ListTemplate> { t -> t.rows.any { it.title.toString() == "Stand-in" } }

        favourites.rows.first { it.title.toString() == "Stand-in" }.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        shadowOf(Looper.getMainLooper()).idle()
        // Bind records may come first, so the first intent with an action is taken and delivered
        // to the service by hand.
        service.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }).startCommand(0, 0)
        // Connected once the drive template shows and its rows include AFK, the last channel.
        val connected = screen.awaitTemplate<ListTemplate> { it.title.toString() == app.getString(R.string.car_drive_title) && it.rows.any { r -> r.title.toString() == "AFK" } }
        // The rows after the channels header, with the header itself left out.
        val channels = connected.rows.dropWhile { it.title.toString() != app.getString(R.string.car_channels_title) }.drop(1)
        assertEquals(listOf("Lobby", "Gaming", "Squad A", "Squad B", "Music", "AFK"), channels.map { it.title.toString() })
    }

    @Test fun theSettingTurnsTheCarAppOff() {
        // Written before the car app service is created, so the created service sees the setting
        // off.
        runBlocking { AppSettingsRepository(app).update { it.copy(androidAutoEnabled = false) } }
        Robolectric.buildService(GreenTeaSpeakCarAppService::class.java).create()
        assertFalse(AndroidAutoSupport.isComponentEnabled(app))
        // The session still starts, and shows the disabled message instead of the lists.
        startScreen().awaitTemplate<MessageTemplate> { it.message.toString() == app.getString(R.string.car_disabled) }
    }
}
