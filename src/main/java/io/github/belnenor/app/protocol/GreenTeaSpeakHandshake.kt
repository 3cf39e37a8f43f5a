/*
 * Drives a client handshake in two phases: a proof-of-work cookie and puzzle exchange, then an
 * identity proof. It records which phase is current. An ECC key pair is generated at construction
 * and shared with the IdentityHandshake. The expected call order is: cookie request,
 * handleServerCookie, puzzle request, handlePuzzleResponse, solvePuzzleAndGetClientInit,
 * handleChallengeResponse and finally createIdentityProof. The phase is only recorded, never
 * checked, so out-of-order calls are not rejected here.
 */
package io.github.belnenor.app.protocol

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SignatureException

/**
 * Production GreenTeaSpeak handshake lives in [LocalClientHandlerConnecting].
 */
@Deprecated(
    "Legacy test coordinator; production handshake is in ts3-protocol LocalClientHandlerConnecting",
)
class GreenTeaSpeakHandshake(
    private val hwidManager: HwidManager,
    private val forumSession: ForumSession? = null,
    private val nickname: String,
    private val androidVersion: String,
) {
    private val powHandshake = PowHandshake()
    private var clientPrivateKey: PrivateKey? = null
    private var clientPublicKey: PublicKey? = null
    private var clientInitData: ClientInitData? = null
    /**
     * Assigned in init through initializeCrypto, so it is set before any public method runs.
     */
    private lateinit var identityHandshake: IdentityHandshake
    private var handshakeState = HandshakePhase.POW_PHASE

    init {
        initializeCrypto()
    }

    private fun initializeCrypto() {
        val keyPair = CryptoHelper.generateEccKeyPair()
        clientPrivateKey = keyPair.first
        clientPublicKey = keyPair.second
        identityHandshake = IdentityHandshake(keyPair.first, keyPair.second)
    }

    fun getInitialCookieRequest(): ByteArray {
        // Resets the phase so that restarting the exchange reports the proof-of-work phase again.
        handshakeState = HandshakePhase.POW_PHASE
        return powHandshake.getCookieRequest()
    }

    fun handleServerCookie(cookie: ByteArray) {
        powHandshake.handleCookieResponse(cookie)
    }

    fun getPuzzleRequest(): ByteArray = powHandshake.getPuzzleRequest()

    fun handlePuzzleResponse(
        serverCookie: ByteArray,
        x: ByteArray,
        n: ByteArray,
        level: Int,
    ) {
        powHandshake.handlePuzzleResponse(serverCookie, x, n, level)
    }

    /**
     * Solves the stored puzzle, so handlePuzzleResponse must already have supplied its data. The
     * client init built from the hardware ID and nickname is kept in clientInitData and wrapped
     * into the puzzle-solve command.
     */
    fun solvePuzzleAndGetClientInit(): ByteArray {
        powHandshake.solvePuzzle()
        val hwid = hwidManager.getOrCreateHwid()
        clientInitData = ClientInitBuilder(
            hwid = hwid,
            androidVersion = androidVersion,
        ).build(nickname)
        val clientInitBytes = ClientInitParser.encodeClientInit(clientInitData!!)
        val payload = powHandshake.buildPuzzleSolveCommand(clientInitBytes)
        handshakeState = HandshakePhase.IDENTITY_PHASE
        return payload
    }

    fun handleChallengeResponse(challengeData: ByteArray) {
        identityHandshake.handleChallengeResponse(challengeData)
    }

    /** License method 0 uses the forum account, 1 the TeamSpeak license. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun createIdentityProof(
        method: Int = 0,
        uniqueId: String,
        forumCredentials: Pair<String, String>? = null,
    ): IdentityProof {
        // Forum data is fetched only for method 0 when both credentials and a forum session exist.
        // Otherwise the payload is null and the method is passed through as given.
        val forumPayload = if (
            method == 0 &&
            forumCredentials != null &&
            forumSession != null
        ) {
            try {
                val session = forumSession.login(forumCredentials.first, forumCredentials.second)
                session.dataSign().toByteArray(Charsets.UTF_8)
            } catch (e: Exception) {
                // Any login or signing failure retries with method 1 and null credentials. The
                // retry therefore takes the null branch and cannot recurse again.
                return createIdentityProof(
                    method = 1,
                    uniqueId = uniqueId,
                    forumCredentials = null,
                )
            }
        } else {
            null
        }

        val proof = identityHandshake.createIdentityProof(
            method,
            uniqueId,
            forumPayload,
            0,
        )
        // Set only after a proof is produced, so a thrown crypto exception leaves the phase
        // unchanged.
        handshakeState = HandshakePhase.COMPLETE
        return proof
    }

    /**
     * Non-null after construction, because init fills both keys.
     */
    fun getClientPublicKey(): PublicKey = clientPublicKey!!

    fun getClientPrivateKey(): PrivateKey = clientPrivateKey!!

    fun isComplete(): Boolean = handshakeState == HandshakePhase.COMPLETE

    fun getCurrentState(): HandshakePhase = handshakeState
}
