/*
 * Signs and checks identity proofs against a stored handshake challenge. handleChallengeResponse
 * must run first, because createIdentityProof and verifyProof both sign or check the challenge
 * bytes followed by the UTF-8 unique id and any forum proof, so both sides build the same byte
 * sequence. createIdentityProof signs with the client private key and sets the state that
 * isComplete reports.
 */
package io.github.belnenor.app.protocol

import java.security.PrivateKey
import java.security.PublicKey

/**
 * Handles the identity verification handshake (ECDSA signatures over the challenge).
 */
class IdentityHandshake(
    private val clientPrivateKey: PrivateKey,
    private val clientPublicKey: PublicKey
) {
    private var challenge: HandshakeChallenge? = null
    private var state = IdentityState.IDLE

    /**
     * Each call replaces any earlier challenge, so later proofs sign the newest one.
     */
    fun handleChallengeResponse(challengeData: ByteArray): HandshakeChallenge {
        challenge = HandshakeChallenge(challengeData)
        state = IdentityState.CHALLENGE_RECEIVED
        return challenge!!
    }

    fun createIdentityProof(
        method: Int,
        uniqueId: String,
        forumProof: ByteArray? = null,
        clientKeyOffset: Int = 0
    ): IdentityProof {
        // Throws when called before handleChallengeResponse, since there is nothing to sign.
        val challenge = challenge ?: throw IllegalStateException("No challenge received")
        
        val dataToSign = buildByteArray {
            append(challenge.challenge)
            append(uniqueId.toByteArray())
            if (forumProof != null) { append(forumProof) }
        }
        
        val signature = CryptoHelper.ecdsaSign(dataToSign, clientPrivateKey)
        state = IdentityState.PROOF_CREATED
        return IdentityProof(method, uniqueId, signature, clientKeyOffset, forumProof)
    }
    
    fun verifyProof(proof: IdentityProof, serverPublicKey: PublicKey): Boolean {
        val challenge = challenge ?: return false
        
        val dataToVerify = buildByteArray {
            append(challenge.challenge)
            append(proof.uniqueId.toByteArray())
            if (proof.forumProof != null) { append(proof.forumProof) }
        }
        
        // Returns false instead of throwing when verification raises an exception.
        return try {
            CryptoHelper.ecdsaVerify(dataToVerify, proof.signature, serverPublicKey)
        } catch (e: Exception) { false }
    }
    
    fun isComplete(): Boolean = state == IdentityState.PROOF_CREATED
}

private fun buildByteArray(block: ByteArrayBuilder.() -> Unit): ByteArray {
    return ByteArrayBuilder().apply(block).build()
}
