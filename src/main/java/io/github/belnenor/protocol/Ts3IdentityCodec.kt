package io.github.belnenor.protocol

import com.github.manevolent.ts3j.identity.LocalIdentity
import java.io.IOException

object Ts3IdentityCodec {
    /** Generates a new identity encoded in TS3 export format. */
    fun generate(securityLevel: Int = 10): String = LocalIdentity.generateNew(securityLevel).export()

    /** Returns whether [material] is valid ts3j identity material. */
    fun isValid(material: String): Boolean = runCatching { decode(material.trim()) }.isSuccess

    /** Re-encodes identity material through ts3j into its export format. */
    @Throws(IOException::class)
    fun normalizeFileContent(raw: String): String = decode(raw).export()

    /** Reads the identity's security level reflectively; 0 if it cannot be determined. */
    fun securityLevel(material: String): Int = runCatching {
        // Accepts any zero-argument method with one of these names, ignoring case; a non-numeric
        // result or any failure yields 0, and negatives clamp to 0.
        decode(material).let { identity ->
            identity.javaClass.methods.sortedBy { it.name.contains("KeyOffset", true) }.firstOrNull { method ->
                method.parameterCount == 0 && method.name.let {
                    it.equals("getSecurityLevel", true) ||
                        it.equals("getKeyOffset", true) ||
                        it.equals("securityLevel", true) ||
                        it.equals("keyOffset", true)
                }
            }?.invoke(identity)?.let { (it as? Number)?.toInt()?.coerceAtLeast(0) } ?: 0
        }
    }.getOrDefault(0)

    /**
     * Trims whitespace before parsing and throws on unreadable material.
     */
    fun decode(material: String): LocalIdentity =
        material.trim().byteInputStream(Charsets.UTF_8).use(LocalIdentity::read)
}
