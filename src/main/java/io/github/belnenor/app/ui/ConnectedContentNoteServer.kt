/*
 * Asks for an open session to the current host and port, or does nothing when there is none.
 */
package io.github.belnenor.app.ui

internal suspend inline fun connectedContentNoteServer(currentHostPort: Pair<String, Int>?, onEnsureOpenServerSession: (String, Int) -> Unit) {
    val current = currentHostPort ?: return
    onEnsureOpenServerSession(current.first, current.second)
}
