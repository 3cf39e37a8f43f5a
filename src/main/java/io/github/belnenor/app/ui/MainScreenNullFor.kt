/*
 * Returns no File for any local and remote path pair, without touching disk.
 */
package io.github.belnenor.app.ui

import java.io.File

suspend fun mainScreenNullFor(localPath: Int, remotePath: String): File? =
    null
