package io.github.belnenor.app

import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource

/**
 * Robolectric never draws a window, and Compose lays out a pending change of a dialog's content (a
 * text field's scroll, for one) only on draw, so the compose rule would never get idle. Espresso asks
 * this resource on every idle check; it lays out the compose roots of every window.
 * Call [register] before the activity starts.
 */
object DialogLayoutIdling : IdlingResource {
    fun register() { IdlingRegistry.getInstance().register(this) }

    override fun getName() = "DialogLayoutIdling"

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit

    @OptIn(ExperimentalComposeUiApi::class)
    override fun isIdleNow(): Boolean {
        fun layOut(view: View) {
            if (view is ViewRootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) layOut(view.getChildAt(i))
        }
        WindowInspector.getGlobalWindowViews().forEach(::layOut)
        return true
    }
}
