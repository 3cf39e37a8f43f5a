/*
 * Checks the push-to-talk overlay end to end under Robolectric. With the overlay setting on,
 * connecting the voice service to StandInServer makes it start the overlay service, whose single
 * window view is a button that holds push-to-talk while pressed. The test delivers the voice
 * service's queued start intent by hand and registers that service's binder so the overlay can
 * bind to it. It then creates the overlay from the intent it was started with. Touching down and
 * up on the button sets and clears the voice service's pushToTalkActive flag.
 */
package io.github.belnenor.app.service

import android.content.ComponentName
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import io.github.belnenor.app.R
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.ServerConfig
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.ts3server.StandInServer

/** The talk button over other apps, started by the voice service during a push-to-talk session on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PttOverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server starts as soon as the test object is built, and its actual port is read back
     * through server.port.
     */
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt")).apply { start() }
    private val service = Robolectric.buildService(TeamSpeakService::class.java)

    @After fun stop() {
        service.destroy()
        server.stop()
    }

    /**
     * Idles the main looper before each check so work posted there runs, then returns the first
     * non-null value; after 15 seconds check throws IllegalStateException.
     */
    private fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun touch(view: TextView, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))

    @Test fun shownDuringAPushToTalkSessionItsButtonTalks() {
        // Grants overlay permission and turns the overlay setting on before the service is created
        // and connects.
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking { AppSettingsRepository(app).update { it.copy(pttOverlayEnabled = true) } }
        service.create()
        TeamSpeakService.connect(app, ServerConfig(host = "127.0.0.1", port = server.port, nickname = "Alice"))
        // connect() only queues a start intent. This line takes the first queued intent that has
        // an action and delivers it, and first() throws if the queue runs dry before one is found.
        service.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }).startCommand(0, 0)
        val started = await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == PttOverlayService::class.java.name } }
        assertEquals(ConnectionPhase.CONNECTED, service.get().mutableState.value.status.phase)

        // Points bindService for the voice service at the binder of this controller's instance, so
        // the overlay binds to the running session.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TeamSpeakService::class.java), service.get().onBind(null))
        Robolectric.buildService(PttOverlayService::class.java, started).create()
        // singleOrNull keeps the wait going until exactly one view has been added to the window
        // manager.
        val button = await { Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.singleOrNull() as TextView? }
        touch(button, MotionEvent.ACTION_DOWN)
        assertTrue(service.get().pushToTalkActive)
        assertEquals(app.getString(R.string.notification_ptt_stop), button.text.toString())
        touch(button, MotionEvent.ACTION_UP)
        assertFalse(service.get().pushToTalkActive)
    }
}
