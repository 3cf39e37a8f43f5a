package io.github.belnenor.app.protocol

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom

/**
 * Manages the persistent HWID.
 * Format: "[16 random bytes hex],[16 random bytes hex]"
 * Same device always gets the same HWID (stored in SharedPreferences, encrypted when available).
 */
class HwidManager(context: Context) {

    companion object {
        private const val KEY_HWID = "hwid"
        private const val HWID_PREFS_NAME = "ts3_hwid"
    }

    // Falls back to plain SharedPreferences when the encrypted store cannot be created
    private val prefs: SharedPreferences = try {
        // Any Throwable, errors included, falls back to plain private preferences under the same
        // file name.
        EncryptedSharedPreferences.create(
            context,
            HWID_PREFS_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Throwable) {
        context.getSharedPreferences(HWID_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Get existing HWID or generate a new one if this is the first launch.
     */
    fun getOrCreateHwid(): String {
        // A null value means no HWID was stored yet. The new value is returned at once, while
        // apply() writes it asynchronously.
        var hwid = prefs.getString(KEY_HWID, null)
        if (hwid == null) {
            hwid = generateHwid()
            prefs.edit().putString(KEY_HWID, hwid).apply()
        }
        return hwid
    }

    /**
     * Each half is 16 random bytes, or 32 lowercase hex chars, so the result is always 65 chars
     * with the comma at index 32.
     */
    private fun generateHwid(): String {
        val bytes1 = ByteArray(16)
        val bytes2 = ByteArray(16)
        val random = SecureRandom()
        random.nextBytes(bytes1)
        random.nextBytes(bytes2)
        val hex1 = bytes1.toHexString()
        val hex2 = bytes2.toHexString()
        return "$hex1,$hex2"
    }

}

/**
 * "%02x" prints a negative Byte as its unsigned value, so every byte is exactly two digits, e.g.
 * -1 gives "ff".
 */
private fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
