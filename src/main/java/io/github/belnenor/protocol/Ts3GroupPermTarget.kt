/*
 * Names one group for permission work by its kind and id.
 */
package io.github.belnenor.protocol

data class Ts3GroupPermTarget(
    val kind: Ts3GroupKind,
    val groupId: Int,
)
