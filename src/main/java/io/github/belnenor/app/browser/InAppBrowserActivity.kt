/*
 * Reads the URL extra and shows it only if ChatLinks.webUrl accepts it; otherwise the activity
 * finishes before any content is set. An accepted URL goes to InAppBrowserScreen, whose close
 * action finishes the activity and whose external action goes through InAppBrowser.openExternal.
 */
package io.github.belnenor.app.browser

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.github.belnenor.app.ui.theme.BelneNorTheme

/** Shows a web link inside the app. */
class InAppBrowserActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val raw = intent.getStringExtra(EXTRA_URL)
        val url = ChatLinks.webUrl(raw.orEmpty()) ?: run {
            // Missing or non-web URL: nothing to show.
            finish()
            return
        }
        enableEdgeToEdge()
        setContent {
            BelneNorTheme {
                InAppBrowserScreen(
                    url = url,
                    onClose = { finish() },
                    onOpenExternally = { InAppBrowser.openExternal(this, it) },
                )
            }
        }
    }

    companion object {
        /**
         * Key that InAppBrowser.open writes the URL under.
         */
        const val EXTRA_URL = "in_app_browser_url"
    }
}
