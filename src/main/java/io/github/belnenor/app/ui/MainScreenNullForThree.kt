/*
 * Like its two-argument sibling, returns null for every path and name combination.
 */
package io.github.belnenor.app.ui

import java.io.File

suspend fun mainScreenNullForThree(localPath: Int, remotePath: String, remoteName: String): File? =
    null
