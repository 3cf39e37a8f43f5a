/*
 * Wraps JCA primitives: P-256 key generation, SHA256withECDSA signing, SHA-256, HMAC-SHA256 with
 * an HKDF expand built on it, and AES-GCM. Only a curve-name list is held, so each call fetches
 * fresh provider instances and the methods need no call order. Encrypted output carries its own
 * nonce, so decryption needs just the key and the same AAD.
 */
package io.github.belnenor.app.protocol

import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * ECC P-256, ECDSA, HMAC/HKDF and AES-GCM helpers.
 */
object CryptoHelper {

    /**
     * Aliases for one curve, tried in order since providers accept different names.
     */
    private val P256_CURVE_NAMES = arrayOf("secp256r1", "NIST P-256", "prime256v1")

    /**
     * Returns the first pair from a name the provider accepts; if all names are rejected, the last
     * rejection is rethrown.
     */
    fun generateEccKeyPair(): Pair<PrivateKey, PublicKey> {
        val generator = KeyPairGenerator.getInstance("EC")
        var lastError: InvalidAlgorithmParameterException? = null
        for (name in P256_CURVE_NAMES) {
            try {
                generator.initialize(ECGenParameterSpec(name))
                val pair = generator.generateKeyPair()
                return pair.private to pair.public
            } catch (e: InvalidAlgorithmParameterException) {
                lastError = e
            }
        }
        throw lastError ?: InvalidAlgorithmParameterException("No P-256 curve available")
    }

    /**
     * JCE AES accepts 128, 192 or 256; other sizes throw.
     */
    fun generateAesKey(size: Int = 256): SecretKey {
        val keyGen = KeyGenerator.getInstance("AES")
        keyGen.init(size)
        return keyGen.generateKey()
    }

    /** SHA256withECDSA over [data]. */
    fun ecdsaSign(data: ByteArray, privateKey: PrivateKey): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey)
        signature.update(data)
        return signature.sign()
    }

    /**
     * Any failure, such as malformed DER or a non-EC key, yields false instead of throwing.
     */
    fun ecdsaVerify(data: ByteArray, signature: ByteArray, publicKey: PublicKey): Boolean {
        return try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey)
            sig.update(data)
            sig.verify(signature)
        } catch (e: Exception) {
            false
        }
    }

    fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    fun sha256Hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, 0, key.size, "HmacSHA256"))
        return mac.doFinal(data)
    }

    /** HKDF-SHA256 expand step. */
    fun hkdfExpand(key: ByteArray, info: ByteArray, length: Int): ByteArray {
        val t = ByteArray(length)
        sha256Hmac(key, byteArrayOf() + info)
        var prev = byteArrayOf()
        var counter = 1
        var offset = 0
        // Each round HMACs the previous block, the info and a one-byte counter starting at 1; a
        // length of 40 takes two rounds, copying 32 then 8 bytes.
        while (offset < length) {
            val data = prev + info + byteArrayOf(counter.toByte())
            prev = sha256Hmac(key, data)
            val copy = minOf(prev.size, length - offset)
            System.arraycopy(prev, 0, t, offset, copy)
            offset += copy
            counter++
        }
        return t.take(length).toByteArray()
    }

    fun aesGcmEncrypt(key: SecretKey, plaintext: ByteArray, aad: ByteArray? = null): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A fresh random 12-byte nonce per call avoids nonce reuse under one key.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val spec = GCMParameterSpec(128, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)
        if (aad != null) cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        // Output is the 12-byte nonce, then the ciphertext with the 16-byte tag appended, so 5
        // plaintext bytes become 33.
        return nonce + ciphertext
    }

    fun aesGcmDecrypt(key: SecretKey, ciphertext: ByteArray, aad: ByteArray? = null): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Input under 12 bytes throws here; a wrong key, altered bytes or different AAD make
        // doFinal throw AEADBadTagException.
        val nonce = ciphertext.slice(0 until 12).toByteArray()
        val data = ciphertext.slice(12 until ciphertext.size).toByteArray()
        val spec = GCMParameterSpec(128, nonce)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        if (aad != null) cipher.updateAAD(aad)
        return cipher.doFinal(data)
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo DER, the form getEncoded returns for EC public keys.
     */
    fun parseEccPublicKey(encodedKey: ByteArray): PublicKey {
        val spec = X509EncodedKeySpec(encodedKey)
        val factory = KeyFactory.getInstance("EC")
        return factory.generatePublic(spec)
    }
}
