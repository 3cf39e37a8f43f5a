package io.github.belnenor.app.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import io.github.belnenor.app.R

/** Opens chat links: web links in the app's own [InAppBrowserActivity]; `ts3server://`
 *  invites are re-delivered to this app itself. */
object InAppBrowser {

    fun open(context: Context, rawUrl: String) {
        val url = ChatLinks.normalize(rawUrl)
        if (url == null) {
            // Not an allowed link: it is blocked instead of being handed to another app.
            Toast.makeText(context, R.string.browser_blocked, Toast.LENGTH_SHORT).show()
            return
        }
        if (ChatLinks.isServerInvite(url)) {
            // Re-deliver the invite to this app's own package.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName)
            // A non-Activity context has no task of its own to start into, and without NEW_TASK
            // startActivity throws.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If nothing in this package handles the invite, the failure is dropped silently.
            runCatching { context.startActivity(intent) }
            return
        }
        val intent = Intent(context, InAppBrowserActivity::class.java)
            .putExtra(InAppBrowserActivity.EXTRA_URL, url)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // This call is not wrapped, so a failure to start the browser activity is thrown to the
        // caller.
        context.startActivity(intent)
    }

    /** Explicit handoff of the normalized URL to an external app; failures are ignored. */
    fun openExternal(context: Context, rawUrl: String) {
        // Unlike open, a disallowed link is dropped here with no message.
        val url = ChatLinks.normalize(rawUrl) ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }
}
