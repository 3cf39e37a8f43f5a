/*
 * Checks both halves of crash reporting under Robolectric. The first is capture into the report
 * store and the discard prompt at the next start. The second is background delivery by mail to a
 * configured SMTP relay. The first test throws through the installed default handler, reads the
 * stored report and dismisses the prompt in MainActivity. The second runs a local GreenMail
 * server, points CrashMailConfig.runRelay at it, and recreates WorkManager where a
 * network-constrained job can run. It then polls until the store returned by
 * CrashReportDispatcher.store has no pending report.
 */
package io.github.belnenor.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import io.github.belnenor.app.diagnostics.CrashMailConfig
import io.github.belnenor.app.diagnostics.CrashReportDispatcher
import io.github.belnenor.app.update.AppUpdateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Crash reports: captured by the reporter, offered at the next start; mailed by the worker to a named relay. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each test's activities need view models bound to that test's Application.
     */
    @Before
    fun freshFactory() = freshViewModelFactory()

    @Test
    fun crashReportIsOfferedAtNextStartAndDiscarded() {
        // BelneNorApplication installed the reporter at start
        val crash = IllegalStateException("boom").apply { stackTrace = arrayOf(StackTraceElement("java.util.HashMap", "get", "HashMap.java", 556)) }
        // Calls the installed handler directly with a crash whose one frame is fixed, so the
        // stored text can be matched exactly.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        val store = CrashReportDispatcher.store(context)
        // single fails unless exactly one report is pending, so any report left over from before
        // would also fail the test.
        val report = store.read(store.pending().single())!!
        assertTrue(report.contains("exception=java.lang.IllegalStateException"))
        assertTrue(report.contains("at java.util.HashMap.get(HashMap.java:556)")) // a frame's line is no secret

        // The what's-new dialog is marked as seen, so that only the crash prompt is on screen.
        AppUpdateStore(context).markWhatsNewShown(AppVersion.name)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(context.getString(R.string.crash_report_prompt_title)).assertIsDisplayed()
            compose.onNodeWithText(context.getString(R.string.crash_report_prompt_message)).assertIsDisplayed()
            compose.onNodeWithText(context.getString(R.string.crash_report_prompt_discard)).performClick()
            compose.onNodeWithText(context.getString(R.string.crash_report_prompt_title)).assertDoesNotExist()
        }
        // Discarding must remove the report from the store, not only close the prompt.
        assertFalse(store.hasPending())
    }

    @Test
    fun workerMailsPendingReportToTheNamedRelayAndMarksItSent() {
        // Port 0 lets the system pick a free port, which is read back from mail.smtp.port below.
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
        // Only this login is accepted, so a delivered message shows that the worker signed in with
        // the configured user and password.
        mail.setUser("reporter@127.0.0.1", "reporter", "secret")
        mail.start()
        try {
            // runRelay sets the relay for this run and is reset to null in finally, so later tests
            // get the default again.
            CrashMailConfig.runRelay = CrashMailConfig(
                host = "127.0.0.1", port = mail.smtp.port, user = "reporter", password = "secret",
                from = "app@device.example", startTls = false, recipient = "reports@mailbox.example",
            )
            val store = CrashReportDispatcher.store(context)
            // The report starts with a Subject header line, and the assertions below expect its
            // text, without the header name, as the mail subject.
            store.write("Subject: [GreenTeaSpeak] Crash 2.9.9 (391) - Boom\n\nstack trace line", System.currentTimeMillis())
            // WorkManager keeps the first test's instance in a static; this test's starts as the manifest's
            // InitializationProvider starts it on a device (Robolectric runs no providers), in the app's own
            // process, on a validated network (its CONNECTED constraint asks for one on API 26+)
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            context.applicationInfo.processName = context.packageName
            ShadowApplication.setProcessName(context.packageName)
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            val validated = ShadowNetworkCapabilities.newInstance()
            shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
            // Builds the default WorkManager for this context, which the cleared static lets it
            // install as the new default instance.
            WorkManagerInitializer().create(context)
            // With autoSendEnabled true, the pending report is expected to go to the worker
            // without any prompt, and the loop below waits for that.
            CrashReportDispatcher.onAppStart(context, autoSendEnabled = true) // as BelneNorApplication does at start
            // Polls for up to 20 seconds: idling the main looper runs posted callbacks, the 50 ms
            // sleep gives background threads time, and the loop stops as soon as the store is
            // empty.
            val deadline = System.currentTimeMillis() + 20_000
            while (store.hasPending() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // The store must be empty, so that ending the loop because of the deadline fails here.
            assertFalse(store.hasPending())
            // Exactly one message must have arrived, and it must be addressed only to the
            // configured recipient.
            val message = mail.receivedMessages.single()
            assertEquals("[GreenTeaSpeak] Crash 2.9.9 (391) - Boom", message.subject)
            assertEquals("reports@mailbox.example", message.allRecipients.single().toString())
        } finally {
            // Runs even when an assertion fails, so the relay setting and the open port do not
            // carry into other tests.
            CrashMailConfig.runRelay = null
            mail.stop()
        }
    }
}
