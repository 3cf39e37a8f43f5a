/*
 * Holds a form's action, field values and csrf token together.
 */
package io.github.belnenor.app.protocol

data class ReplyForm(
    val action: String,
    val fields: Map<String, String>,
    val csrf: String,
)
