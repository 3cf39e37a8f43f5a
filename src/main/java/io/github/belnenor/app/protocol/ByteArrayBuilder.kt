package io.github.belnenor.app.protocol

import java.io.ByteArrayOutputStream

/** Concatenates byte arrays in append order. */
class ByteArrayBuilder {
    private val out = ByteArrayOutputStream()

    fun append(bytes: ByteArray) = out.write(bytes)

    fun build(): ByteArray = out.toByteArray()
}
