/*
 * Wraps the service's main-thread media-session release in a plain callback.
 */
package io.github.belnenor.app.service

internal fun releaseMediaSessionAction(service: TeamSpeakService): () -> Unit = service::releaseMediaSessionOnMain
