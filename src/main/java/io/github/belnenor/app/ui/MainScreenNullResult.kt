/*
 * Takes no input and completes with a null string every time it is called.
 */
package io.github.belnenor.app.ui

suspend fun mainScreenNullResult(): String? =
    null
