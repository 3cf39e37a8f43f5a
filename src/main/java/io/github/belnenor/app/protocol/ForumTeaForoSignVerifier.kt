/*
 * Checks whether a forum data string carries a valid RSA signature from the embedded public key,
 * accepting many encodings of both inputs. verifyForumData builds byte variants of the payload and
 * of the signature, then succeeds as soon as any payload, signature and algorithm combination
 * verifies. The payload variants are raw, trimmed and CRLF-normalised. The signature variants use
 * the standard or URL-safe alphabet, with or without padding, through three Base64 decoders. The
 * key is parsed from PEM on first use and reused afterwards, and any failure inside one
 * verification attempt counts as a mismatch rather than an exception.
 */
package io.github.belnenor.app.protocol

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Verifies TeaForo forum data signatures against the embedded RSA public key. */
internal object ForumTeaForoSignVerifier {

    /**
     * Parsed lazily, so a malformed PEM surfaces as an exception on the first call to the public
     * verifyForumData, not when the object loads.
     */
    private val publicKey: PublicKey by lazy { loadPublicKey(TEAFORO_SIGN_PUBLIC_KEY_PEM) }

    fun verifyForumData(raw: String, signBase64: String): Boolean =
        verifyForumData(raw, signBase64, publicKey)

    /**
     * Takes the key as a parameter so code in this module can check against a key other than the
     * embedded one.
     */
    internal fun verifyForumData(
        raw: String,
        signBase64: String,
        key: PublicKey,
    ): Boolean {
        // Blank inputs fail before any decoding or crypto work.
        if (raw.isBlank() || signBase64.isBlank()) {
            return false
        }
        val packets = payloadVariants(raw)
        val signatures = decodeSignatureBytes(signBase64)
        if (packets.isEmpty() || signatures.isEmpty()) {
            return false
        }
        // The nested any calls stop at the first match. With 4 payload variants and 3 distinct
        // signature decodings, at most 4 × 3 × 6 = 72 attempts are made.
        return packets.any { packet ->
            signatures.any { signature ->
                ALGORITHMS.any { algorithm ->
                    verifyWithAlgorithm(algorithm, packet, signature, key)
                }
            }
        }
    }

    internal fun decodeSignatureBytes(signBase64: String): List<ByteArray> {
        // Whitespace is removed so a signature wrapped across lines decodes as one block.
        val compact = signBase64.trim().replace("\\s".toRegex(), "")
        if (compact.isEmpty()) {
            return emptyList()
        }
        // The set collapses to one entry when the string has no '-' or '_', and keeps the original
        // first.
        val decodedVariants = linkedSetOf(
            compact,
            compact.replace('-', '+').replace('_', '/'),
        )
        val candidates = decodedVariants.flatMap { candidate ->
            val padding = (4 - candidate.length % 4) % 4
            buildList {
                add(candidate)
                if (padding > 0) {
                    add(candidate + "=".repeat(padding))
                }
            }
        }
        // Each candidate goes through all three decoders, and failed decodes become null and are
        // dropped. Equal byte results are then merged so the same signature is not verified twice.
        return candidates.flatMap { encoded ->
            listOf(
                runCatching { Base64.getDecoder().decode(encoded) }.getOrNull(),
                runCatching { Base64.getUrlDecoder().decode(encoded) }.getOrNull(),
                runCatching { Base64.getMimeDecoder().decode(encoded) }.getOrNull(),
            ).filterNotNull()
        }.distinctByteArrays()
    }

    /**
     * These are up to four UTF-8 encodings of the payload. The set removes variants that trimming
     * or CRLF replacement left unchanged, and empty strings are dropped.
     */
    private fun payloadVariants(raw: String): List<ByteArray> =
        linkedSetOf(
            raw,
            raw.trim(),
            raw.replace("\r\n", "\n"),
            raw.replace("\r\n", "\n").trim(),
        )
            .filter { it.isNotEmpty() }
            .map { it.toByteArray(Charsets.UTF_8) }

    private fun verifyWithAlgorithm(
        algorithm: String,
        packet: ByteArray,
        signature: ByteArray,
        publicKey: PublicKey,
    ): Boolean = runCatching {
        val verifier = Signature.getInstance(algorithm)
        // Only the PSS entry gets explicit parameters: a SHA-256 digest, MGF1 with SHA-256, a
        // 32-byte salt and trailer field 1.
        if (algorithm.endsWith("PSS")) {
            verifier.setParameter(
                PSSParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA256,
                    32,
                    1,
                ),
            )
        }
        verifier.initVerify(publicKey)
        verifier.update(packet)
        verifier.verify(signature)
    }.getOrDefault(false)

    /**
     * ByteArray equality is by reference, so distinct() would keep duplicate contents;
     * contentEquals compares bytes instead. The input here is at most 4 strings × 3 decoders = 12
     * arrays.
     */
    private fun List<ByteArray>.distinctByteArrays(): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        for (item in this) {
            if (result.none { it.contentEquals(item) }) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * Strips the PEM armour and whitespace, then decodes the body as an X.509-encoded RSA public
     * key. Invalid input throws.
     */
    private fun loadPublicKey(pem: String): PublicKey {
        val body = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        val der = Base64.getDecoder().decode(body)
        val keySpec = X509EncodedKeySpec(der)
        return KeyFactory.getInstance("RSA").generatePublic(keySpec)
    }

    /**
     * List order decides which algorithm is tried first for each payload and signature pair.
     */
    private val ALGORITHMS = listOf(
        "SHA256withRSA",
        "SHA1withRSA",
        "SHA256withRSA/PSS",
        "SHA384withRSA",
        "SHA512withRSA",
        "MD5withRSA",
    )

    /** RSA public key used to verify TeaForo data signatures. */
    private val TEAFORO_SIGN_PUBLIC_KEY_PEM = """
        -----BEGIN PUBLIC KEY-----
        MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsfsTByPTE0aIqi6pJl4f
        Xr4UqsIZkU5wYtktKIFpoDGHCHspCTMXF0fOXJkSGaTBtvTUEraRZz0+zshU+aiy
        92qZ9DlC6Px3A94WW6mS48q2wEqZuj2q6Is4vf+DdjiqTzcZsqVJQj6WcqPg24pZ
        cC9Yg9mys1IoBEoHmUXYVMFC5ibzRwjxfcAan0qSa+h983pL+4hva/+nHK1kaR2w
        feTyUopv10ndkg9jxvAt5+roV3ID2fuHZBsEknWwFTTTjzPsf2Y+B6YYh4CW7haw
        vf11A3V+xDFIrSbS9pix1jWgztrQbUcHDczQozArcyflE5+rUMuPPRp3IyRuSq/6
        FwIDAQAB
        -----END PUBLIC KEY-----
    """.trimIndent() + "\n"
}
