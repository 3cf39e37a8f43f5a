package io.github.belnenor.protocol

/**
 * The parameters of one `serveredit` request, produced by [ServerEditPlan].
 */
data class ServerEditBatch(val parameters: Map<String, String>)
