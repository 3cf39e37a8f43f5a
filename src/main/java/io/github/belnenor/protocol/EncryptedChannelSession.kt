/*
 * Seals and opens AES-GCM frames for two channels, each with its own key derived from one shared
 * secret. Callers compute the secret with sharedSecret, build a session with open, then call
 * encrypt and decrypt. The sequence is sent in the clear and also fixes the nonce. Each kind keeps
 * separate send and receive counters in this instance, so frames of one kind must be decrypted in
 * the order they were encrypted.
 */
package io.github.belnenor.protocol

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * AEAD framing for the post-shared-secret encrypted channel.
 *
 * Frame layout (big-endian):
 *
 * ```
 * long  sequence
 * byte[] aesGcmCiphertext   // includes 16-byte tag suffix per GCM
 * ```
 *
 * Nonce = 96-bit (sequence is the high 8 bytes; low 4 bytes are zero). The [aad] argument
 * lets callers bind this channel's frames to additional context.
 *
 * Two isolated keys are derived from the shared secret via HKDF-SHA-256, one per
 * [EncryptedChannelKind]. Sequences are independent per kind so replays on one channel can
 * never authenticate on the other.
 */
class EncryptedChannelSession private constructor(
    private val voiceKey: ByteArray,
    private val commandKey: ByteArray,
) {
    /**
     * Both arrays are indexed by kind ordinal, and each counter starts at zero for a new session.
     */
    private val sendSequence = LongArray(EncryptedChannelKind.entries.size)
    private val recvSequence = LongArray(EncryptedChannelKind.entries.size)

    fun encrypt(
        kind: EncryptedChannelKind,
        plaintext: ByteArray,
        aad: ByteArray = ByteArray(0),
    ): ByteArray {
        // The current value is used before the increment, so the first frame of each kind carries
        // sequence 0.
        val seq = sendSequence[kind.ordinal]
        sendSequence[kind.ordinal] = seq + 1
        val nonce = nonceFor(seq)
        val ciphertext = aesGcmEncrypt(keyFor(kind), plaintext, nonce, aad)
        // The frame is 8 sequence bytes plus the ciphertext; for example, a 10-byte plaintext
        // gives 26 ciphertext bytes and a 34-byte frame.
        return ByteBuffer.allocate(8 + ciphertext.size)
            .putLong(seq)
            .put(ciphertext)
            .array()
    }

    fun decrypt(
        kind: EncryptedChannelKind,
        frame: ByteArray,
        aad: ByteArray = ByteArray(0),
    ): ByteArray {
        // The minimum of 24 is 8 sequence bytes plus the 16-byte tag, which is exactly the size of
        // a frame with empty plaintext.
        require(frame.size >= 24) { "encrypted frame too short" }
        val buffer = ByteBuffer.wrap(frame)
        val seq = buffer.getLong()
        val expected = recvSequence[kind.ordinal]
        // Strict equality rejects a frame that is repeated, skipped or out of order before any
        // decryption happens.
        require(seq == expected) { "sequence mismatch: expected $expected, got $seq" }
        val ciphertext = ByteArray(buffer.remaining())
        buffer.get(ciphertext)
        val nonce = nonceFor(seq)
        val plaintext = aesGcmDecrypt(keyFor(kind), ciphertext, nonce, aad)
        // The counter moves only after the tag verifies; a failed doFinal throws and leaves the
        // expected sequence unchanged, so a bad frame does not desynchronise the channel.
        recvSequence[kind.ordinal] = expected + 1
        return plaintext
    }

    /**
     * Reads the counter without consuming it; the next encrypt of this kind will use this value.
     */
    fun nextSendSequence(kind: EncryptedChannelKind): Long = sendSequence[kind.ordinal]

    fun nextReceiveSequence(kind: EncryptedChannelKind): Long = recvSequence[kind.ordinal]

    private fun keyFor(kind: EncryptedChannelKind): ByteArray = when (kind) {
        EncryptedChannelKind.VOICE -> voiceKey
        EncryptedChannelKind.COMMAND -> commandKey
    }

    companion object {
        private const val KEY_BYTES = 32
        private const val GCM_TAG_BITS = 128

        /**
         * Derive the shared secret from the client/server random exchange as
         * `SHA-256(client_random || server_random)`.
         */
        fun sharedSecret(clientRandom: ByteArray, serverRandom: ByteArray): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(clientRandom)
            digest.update(serverRandom)
            return digest.digest()
        }

        fun open(sharedSecret: ByteArray): EncryptedChannelSession {
            // An empty secret is rejected before any key is derived.
            require(sharedSecret.isNotEmpty()) { "shared secret required" }
            return EncryptedChannelSession(
                voiceKey = deriveKey(sharedSecret, "gts-voice"),
                commandKey = deriveKey(sharedSecret, "gts-command"),
            )
        }

        internal fun deriveKey(sharedSecret: ByteArray, label: String): ByteArray {
            // HKDF runs with an empty salt and the label as info, so the two labels give two
            // independent 32-byte keys from the same secret.
            val generator = HKDFBytesGenerator(SHA256Digest())
            generator.init(
                HKDFParameters(
                    sharedSecret,
                    ByteArray(0),
                    label.toByteArray(Charsets.UTF_8),
                ),
            )
            val out = ByteArray(KEY_BYTES)
            generator.generateBytes(out, 0, KEY_BYTES)
            return out
        }

        /**
         * Sequence 1 gives seven zero bytes, then 0x01, then four zero bytes.
         */
        private fun nonceFor(sequence: Long): ByteArray = ByteBuffer.allocate(12)
            .putLong(sequence)
            .putInt(0)
            .array()

        private fun aesGcmEncrypt(
            key: ByteArray,
            plaintext: ByteArray,
            nonce: ByteArray,
            aad: ByteArray,
        ): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(GCM_TAG_BITS, nonce),
            )
            // The decrypting side must pass the same AAD bytes, or the tag check fails; an empty
            // array adds no AAD at all.
            if (aad.isNotEmpty()) cipher.updateAAD(aad)
            return cipher.doFinal(plaintext)
        }

        private fun aesGcmDecrypt(
            key: ByteArray,
            ciphertext: ByteArray,
            nonce: ByteArray,
            aad: ByteArray,
        ): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(GCM_TAG_BITS, nonce),
            )
            if (aad.isNotEmpty()) cipher.updateAAD(aad)
            return cipher.doFinal(ciphertext)
        }
    }
}
