/*
 * Tests the in-app browser activity that InAppBrowser.open starts, and ChatLinks.parse. The first
 * test builds the activity from the intent that open recorded and finds its WebView by walking the
 * view tree. It then calls the WebView client's shouldOverrideUrlLoading directly with hand-made
 * requests. The second test checks that BBCode tags are stripped and that the link range indexes
 * the plain text.
 */
package io.github.belnenor.app.browser

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-app browser activity as InAppBrowser.open starts it: https pages only, server invites back to the app. */
@RunWith(RobolectricTestRunner::class)
class InAppBrowserTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A main-frame GET with a gesture that is not a redirect; only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it finds, or null.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test fun loadsHttpsOnlyAndHandsServerInvitesBackToTheApp() {
        InAppBrowser.open(app, "http://example.org/a")
        // Built from the intent that open started; setup takes the activity through create, start
        // and resume.
        val activity = Robolectric.buildActivity(InAppBrowserActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = activity.window.decorView.webView()!!
        assertEquals("https://example.org/a", shadowOf(web).lastLoadedUrl)

        val client = shadowOf(web).webViewClient
        // An https link returns false and loads in the WebView itself; an http link is intercepted
        // and loaded again as https.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/b")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.org/c")))
        assertEquals("https://example.org/c", shadowOf(web).lastLoadedUrl)

        // A server invite leaves the browser as an ACTION_VIEW intent aimed at this app's package,
        // with the URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, request("ts3server://127.0.0.1?port=9987")))
        val invite = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, app.packageName, "ts3server://127.0.0.1?port=9987"), listOf(invite.action, invite.`package`, invite.dataString))
    }

    @Test fun chatLinkStaysOnItsOwnLabelInStyledText() {
        val parsed = ChatLinks.parse("[b]docs[/b] are at [url=https://example.org/docs]docs[/url]")
        assertEquals("docs are at docs", parsed.text)
        // "docs are at " is 12 characters long, so the link covers 12 to 16: the second "docs",
        // not the bold one.
        assertEquals(listOf(12 to 16), parsed.links.map { it.start to it.end })
    }
}
