/*
 * Suspending function that returns the boolean it is given, unchanged.
 */
package io.github.belnenor.app.service

internal suspend fun passThroughBoolean(value: Boolean): Boolean = value
