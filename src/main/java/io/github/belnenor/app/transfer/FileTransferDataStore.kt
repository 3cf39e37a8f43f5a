/*
 * Exposes the preferences DataStore that holds pending file transfers.
 */
package io.github.belnenor.app.transfer

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.fileTransferDataStore by preferencesDataStore(name = "file_transfers")
