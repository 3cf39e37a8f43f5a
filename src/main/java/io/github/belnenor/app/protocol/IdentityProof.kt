/*
 * Holds one signed identity proof. The signature and optional forum proof are byte arrays, so
 * equality, hashing and toString are written by hand to compare and print array contents rather
 * than array references.
 */
package io.github.belnenor.app.protocol

/**
 * Represents an identity proof for the TS3 handshake.
 */
data class IdentityProof(
    val method: Int,
    val uniqueId: String,
    val signature: ByteArray,
    val securityLevel: Int = 0,
    val forumProof: ByteArray? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as IdentityProof
        if (method != other.method) return false
        if (uniqueId != other.uniqueId) return false
        if (!signature.contentEquals(other.signature)) return false
        if (securityLevel != other.securityLevel) return false
        // Two null forum proofs count as equal, but one null and one present do not.
        if (forumProof != null) {
            if (other.forumProof == null) return false
            if (!forumProof.contentEquals(other.forumProof)) return false
        } else if (other.forumProof != null) return false
        return true
    }
    
    override fun hashCode(): Int {
        var result = method
        result = 31 * result + uniqueId.hashCode()
        result = 31 * result + signature.contentHashCode()
        result = 31 * result + securityLevel
        // A null forum proof hashes to 0, which keeps hashCode consistent with the
        // null-equals-null rule in equals.
        result = 31 * result + (forumProof?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "IdentityProof(method=$method, uniqueId=$uniqueId, signature=${signature.contentToString()}" +
            ", securityLevel=$securityLevel, forumProof=${forumProof.contentToString()})"
}
