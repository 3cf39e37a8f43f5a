/*
 * Holds this client's fixed version name and build code, records the installed package's version
 * once init runs, and turns a peer's reported version and platform into a label. visibleVersion
 * and isGtsAndroidClient follow the same order of checks: the TeamSpeakBranding test first, then
 * this app's own labels, then a regex for Android version strings that start with "2.".
 */
package io.github.belnenor.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

internal object AppVersion {
    val name: String get() = "2.9.9"
    val code: Int get() = 391

    @Volatile
    private var installedVersionName: String? = null

    @Volatile
    private var installedVersionCode: Int? = null

    /**
     * Leaves both installed fields untouched if the package lookup fails or has no usable name, so
     * installedName stays null until a lookup succeeds.
     */
    fun init(context: Context) {
        val info = readInstalledPackageInfo(context) ?: return
        installedVersionName = info.first
        installedVersionCode = info.second
    }

    /** Version label actually installed, read from [PackageManager]. */
    val installedName: String? get() = installedVersionName

    /** Version label shown for this client, e.g. "2.9.9 on Android". */
    val displayLabel: String = "$name on Android"

    val installLabel: String = "$displayLabel · Build $code"

    fun visibleVersion(
        isOwnClient: Boolean,
        version: String = "",
        platform: String = "",
        brandedLabel: String? = null
    ): String = when {
        // A null or blank branded label falls back to displayLabel.
        isOwnClient -> brandedLabel?.ifBlank { null } ?: displayLabel
        // A blank trimmed version falls back to brandedLabel, then displayLabel.
        TeamSpeakBranding.isBrandedClient(version, platform) ->
            version.trim().ifBlank { brandedLabel ?: displayLabel }
        isGtsAndroidClient(version, platform) -> displayLabel
        else -> {
            val value = version.trim()
            val client = platform.trim()
            when {
                // Avoids doubling the platform: "1.5 on Linux" with platform "Linux" is kept,
                // while "1.5" with "Linux" becomes "1.5 on Linux".
                value.isNotBlank() && client.isNotBlank() && value.contains(client, ignoreCase = true) -> value
                value.isNotBlank() && client.isNotBlank() -> "$value on $client"
                value.isNotBlank() -> value
                client.isNotBlank() -> client
                else -> ""
            }
        }
    }

    /** Whether the given version and platform identify a GTS Android client. */
    fun isGtsAndroidClient(version: String, platform: String): Boolean {
        val value = version.trim()
        val client = platform.trim()
        if (TeamSpeakBranding.isBrandedClient(value, client)) return true
        if (value.equals(displayLabel, ignoreCase = true) || value.equals(name, ignoreCase = true)) return true
        // With an empty or "Android" platform, versions such as "2.10.3-beta on Android" or
        // "2.4.0" match; any other platform is rejected.
        if (client.isEmpty() || client.equals("Android", ignoreCase = true)) {
            return GTS_ANDROID_VERSION.matches(value)
        }
        return false
    }

    private val GTS_ANDROID_VERSION = Regex(
        """^2\.\d+\.\d+[A-Za-z0-9._-]*( on Android)?$""",
        RegexOption.IGNORE_CASE
    )

    private fun readInstalledPackageInfo(context: Context): Pair<String, Int>? {
        return runCatching {
            val pm = context.packageManager
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, 0)
            }
            // A missing or blank versionName makes the lookup yield null, as does any exception
            // caught by runCatching.
            val name = packageInfo.versionName?.trim()?.takeIf { it.isNotEmpty() } ?: return@runCatching null
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
            name to code
        }.getOrNull()
    }
}
