/*
 * Supplies the activity's default ViewModelProvider.Factory, read on each call to invoke rather
 * than captured at construction.
 */
package io.github.belnenor.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
