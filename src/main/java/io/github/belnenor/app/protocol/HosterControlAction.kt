/*
 * Pairs each hoster control action with its lowercase formValue string.
 */
package io.github.belnenor.app.protocol

enum class HosterControlAction(val formValue: String) {
    START("start"),
    STOP("stop"),
    RESTART("restart"),
}
