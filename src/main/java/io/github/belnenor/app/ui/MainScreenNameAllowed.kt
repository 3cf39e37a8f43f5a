/*
 * Answers false for every target and name pair, leaving both arguments unread.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3GroupPermTarget

suspend fun mainScreenNameAllowed(
    target: Ts3GroupPermTarget,
    name: String,
): Boolean = false
