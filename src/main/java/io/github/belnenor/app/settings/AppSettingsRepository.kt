package io.github.belnenor.app.settings

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single DataStore per process for this file.
 */
private val Context.appSettingsDataStore by preferencesDataStore(name = "app_settings")
