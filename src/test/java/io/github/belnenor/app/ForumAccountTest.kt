/*
 * Drives MainActivity through the forum login against a local ForumWebServer, then checks what
 * follows: the profile and licence, a wrong password, logout, badges, the inbox, the
 * unread-message worker, the hoster panel and the voice options. Each test's setup points all
 * default HTTPS at that server through the JVM proxy properties and a trusting socket factory,
 * gives WorkManager a fresh instance and opens the login form. Teardown closes the activity and
 * then undoes the proxy and TLS settings. Results are checked both on screen through the Compose
 * rule and in the server's accounts map, so server-side assertions wait for the requests the UI
 * sends to arrive.
 */
package io.github.belnenor.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import io.github.belnenor.app.protocol.GreenTeaSpeakOptionsResolver
import io.github.belnenor.app.update.AppUpdateStore
import io.github.belnenor.protocol.GreenTeaSpeakOptions
import io.github.belnenor.protocol.ServerConfig
import java.util.concurrent.ExecutorService
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import stubs.web.ForumWebServer

/**
 * The forum account, badges, inbox and hoster panel from the app's start, against the stand-in forum
 * (stubs/web), which this run names as the JVM's HTTPS proxy so the code's own URLs reach it. The JDK's own TLS
 * talks to it: with Robolectric's Conscrypt installed, JSSE fails to initialise on the stand-in's threads. The
 * default screen size: with w/h qualifiers, a dialog holding a text field never lets Compose get idle.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class ForumAccountTest {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule only finds and
     * drives the Compose nodes of whichever activity is up.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, accounts and
     * port, and stop closes it.
     */
    private val web = ForumWebServer()
    /**
     * Read before startOnStandIn replaces the JVM-wide default, so stop can put it back for later
     * test classes.
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The restart test reassigns this, and stop closes whichever scenario is current.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startOnStandIn() {
        // These properties are process-wide: every default HttpsURLConnection is tunnelled to the
        // local server whatever host its URL names, until stop clears them.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", web.port().toString())
        // Every default HTTPS connection now accepts the local server's certificate during the
        // handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(web.trustingContext().socketFactory)
        // the app's start-up tasks, which cancel the poll of a logged-out account, finish before this test's WorkManager starts
        (BelneNorApplication::class.java.getDeclaredField("dnsExecutor").apply { isAccessible = true }.get(context) as ExecutorService).submit {}.get()
        // Robolectric runs no content provider, so androidx.startup never starts WorkManager: each test gets its own, in this process
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()))
        // This is called before every launch in this class, including the relaunch in the restart
        // test.
        freshViewModelFactory()
        // The welcome gate is left unmarked because the last step of this setup clicks its login
        // entry.
        AppUpdateStore(context).run { markTutorialCompleted(); markWhatsNewShown(AppVersion.name) } // their dialogs
        // Launched through the launcher intent, as the app's entry point; FLAG_ACTIVITY_NEW_TASK
        // is needed because it is started from the Application context, not from an activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        scenario = ActivityScenario.launch(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Every test therefore begins on the login form with its username and password fields.
        compose.onNodeWithText(context.getString(R.string.welcome_login)).performClick()
    }

    @After
    fun stop() {
        // The activity closes first, before the proxy and TLS defaults it may still use are
        // restored.
        scenario.close()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        web.close()
    }

    /**
     * Formats a string resource with arguments; for example, forum_inbox_unread with 1 gives the
     * text the unread notification must carry.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Waits up to 10 s for at least one node whose text is exactly this string, and fails with a
     * timeout otherwise.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The default password leads to a successful login, because the tests that use it wait for
     * "Alice Tea"; "green" ends in the wrong-password error.
     */
    private fun logIn(password: String = "tea-secret") {
        compose.onNodeWithText(text(R.string.username)).performTextInput("alice")
        compose.onNodeWithText(text(R.string.password)).performTextInput(password)
        // A text field can carry the same label, so excluding nodes that accept text input leaves
        // only the button, which onNode needs to match exactly once.
        compose.onNode(hasText(text(R.string.account_login)) and !hasSetTextAction()).performClick()
    }

    @Test
    fun loginShowsTheAccountsNameAndLicence() {
        logIn()
        waitFor("Alice Tea")
        // Brings the licence row into the screenshot; onFirst is used because the text can occur
        // more than once.
        compose.onAllNodesWithText(text(R.string.account_license_hoster)).onFirst().performScrollTo()
        // The avatar arrives after the name, so the screenshot also waits for it.
        compose.waitUntil(10_000) { scenario.activity().settingsViewModel.forumAvatar.value != null }
        compose.waitForIdle()
        scenario.onActivity { screenshot(it, "account") }
    }

    @Test
    fun wrongPasswordShowsTheError() {
        logIn(password = "green")
        waitFor("Wrong username or password")
        // The error text alone does not prove the account stayed logged out, so the view model is
        // checked as well.
        assertFalse(scenario.activity().settingsViewModel.account.value.loggedIn)
    }

    @Test
    fun logoutClearsTheAccount() {
        logIn()
        waitFor("Alice Tea")
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        waitFor(text(R.string.password))
        assertEquals(0, compose.onAllNodesWithText("Alice Tea").fetchSemanticsNodes().size)
        // Logout must also clear alice's session on the server, not only on screen.
        assertNull(web.accounts["alice"]!!.authKey)
    }

    @Test
    fun badgesSyncAndOneIsEquipped() {
        logIn()
        // The button can exist while disabled; matching isEnabled as well waits until it can be
        // used.
        val change = hasText(text(R.string.forum_badges_change_equipped)) and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(change).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(change).performScrollTo().performClick()
        compose.onNodeWithText("Helper").performClick()
        compose.onNodeWithText(text(R.string.forum_badges_apply_equip)).performClick()
        // After choosing Helper and applying, the server's equipped list must become [1, 2], and
        // then the view model's badges must show the same ids in the same order.
        compose.waitUntil(10_000) { web.accounts["alice"]!!.equipped == listOf(1, 2) }
        compose.waitUntil(10_000) { scenario.activity().settingsViewModel.badgesState.value?.badges?.map { it.id } == listOf(1, 2) }
    }

    @Test
    fun inboxOpensAConversationRepliesAndSendsANewMessage() {
        logIn()
        waitFor("Alice Tea")
        compose.onNodeWithText(text(R.string.forum_inbox_open)).performScrollTo().performClick()
        waitFor("bob")
        compose.waitForIdle()
        scenario.onActivity { screenshot(it, "inbox") }
        compose.onNodeWithText("bob").performClick()
        // The conversation screen is ready once its message input exists.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Is the Tea Lounge up tonight?").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextInput("Yes, from eight.")
        compose.onNodeWithContentDescription(text(R.string.chat_send)).performClick()
        waitFor("Yes, from eight.")
        // The reply is stored as the last message of conversation "12", the one opened from bob's
        // row.
        assertEquals("Yes, from eight.", web.accounts["alice"]!!.conversations["12"]!!.messages.last().body)
        assertEquals(2, web.accounts["alice"]!!.conversations["12"]!!.messages.size) // sent once: the answer's error is false
        compose.onNodeWithContentDescription(text(R.string.back)).performClick()
        // Back in the inbox, a new conversation is started with a user who has none yet.
        compose.onNodeWithContentDescription(text(R.string.forum_inbox_compose)).performClick()
        compose.onNodeWithText(text(R.string.username)).performTextInput("dave")
        compose.onNodeWithText(text(R.string.chat_hint)).performTextInput("Welcome to the forum!")
        // On the compose screen, send is matched by its text; on the reply screen it is matched by
        // content description.
        compose.onNodeWithText(text(R.string.chat_send)).performClick()
        waitFor("dave")
        assertTrue(web.accounts["alice"]!!.conversations.values.any { it.peer == "dave" && it.messages.last().body == "Welcome to the forum!" })
        // Exactly one conversation with dave exists, so the send did not create it twice.
        assertEquals(1, web.accounts["alice"]!!.conversations.values.count { it.peer == "dave" })
    }

    @Test
    fun workerPostsANotificationForAnUnreadMessage() {
        logIn()
        waitFor("Alice Tea")
        // Robolectric's NotificationManager shadow keeps every posted notification for inspection.
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // the worker starts on the main thread, which only runs what is posted to it when the looper is idled
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s; the sleep gives background threads time to run between idles.
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // single fails if no notification, or more than one, was posted.
        val posted = notifications.allNotifications.single()
        // "android.title" and "android.text" are the values of Notification.EXTRA_TITLE and
        // EXTRA_TEXT.
        assertEquals("bob", posted.extras.getString("android.title"))
        assertEquals(text(R.string.forum_inbox_unread, 1), posted.extras.getCharSequence("android.text").toString())
        // the main screen shows the unread count too, and opens the inbox
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back on the main screen, the count shows "1", matching the one unread message in the
        // notification.
        waitFor("1")
        compose.onNodeWithText("1").performClick()
        waitFor("bob")
    }

    @Test
    fun hosterServerStopsAndStarts() {
        logIn()
        waitFor("Tea Lounge")
        // Held by reference, so the waits below see the server change its running flag.
        val lounge = web.accounts["alice"]!!.servers["7"]!!
        compose.onAllNodesWithText(text(R.string.account_hoster_stop)).onFirst().performScrollTo().performClick()
        compose.waitUntil(10_000) { !lounge.running }
        // The server stops first, then the view model's entry "7" must show it stopped; only after
        // that is the start button looked for.
        compose.waitUntil(10_000) { scenario.activity().settingsViewModel.hosterServers.value.first { it.id == "7" }.running == false }
        compose.onAllNodesWithText(text(R.string.account_hoster_start)).onFirst().performScrollTo().performClick()
        compose.waitUntil(10_000) { lounge.running }
    }

    @Test
    fun hosterServersShowOnTheMainScreenAfterARestartAndConnect() {
        logIn()
        waitFor("Alice Tea")
        // Closing the activity and relaunching it with a fresh factory checks that the hoster list
        // comes back without logging in again.
        scenario.close()
        freshViewModelFactory()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Tea Lounge")
        // Clicking connect must start the voice service with the CONNECT action.
        compose.onAllNodesWithText(text(R.string.account_hoster_connect)).onFirst().performClick()
        compose.waitForIdle()
        // bindService intents are recorded as started services too; the connect is the last one
        assertEquals("io.github.belnenor.app.service.CONNECT", generateSequence { shadowOf(context).nextStartedService }.last().action)
    }

    @Test
    fun unsignedForumDataIsNotSentToTheVoiceServer() {
        logIn()
        waitFor("Alice Tea")
        // The session as the view model holds it right after the login.
        val session = scenario.activity().settingsViewModel.forumSession
        assertTrue(session.isHandshakeProofFresh())
        // Even though the handshake proof is fresh, resolving for this host gives TeamSpeak auth
        // with neither forum data nor a signature.
        val options = GreenTeaSpeakOptionsResolver.resolve(ServerConfig(host = "ts.greenteaspeak.de", nickname = "Alice"), session)
        assertEquals(GreenTeaSpeakOptions.AUTH_TEAMSPEAK, options.authMethod)
        assertNull(options.forumDataJson)
        assertNull(options.forumDataSign)
    }

    /**
     * onActivity runs its block on the main thread before it returns, so the variable is set when
     * it is read.
     */
    private fun ActivityScenario<MainActivity>.activity(): MainActivity {
        var activity: MainActivity? = null
        onActivity { activity = it }
        return activity!!
    }
}
