/*
 * Lists the two directions in which a file transfer can run.
 */
package io.github.belnenor.app.transfer

enum class FileTransferDirection {
    DOWNLOAD,
    UPLOAD,
}
