/*
 * Returns the activity's ViewModelStore, read on each invocation rather than at construction.
 */
package io.github.belnenor.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
