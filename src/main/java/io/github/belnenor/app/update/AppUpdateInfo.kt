/*
 * Holds one release's version name, APK URL and optional changelog, null by default.
 */
package io.github.belnenor.app.update

data class AppUpdateInfo(
    val versionName: String,
    val apkUrl: String,
    val changelog: String? = null
)
