/*
 * Pins the byte layouts of the handshake helpers by building inputs by hand and comparing exact
 * bytes. It covers client-init encoding with big-endian length-prefixed strings, the squaring
 * puzzle and the command that sends its solution, the byte order an identity proof signs, and how
 * an init1 solution is fitted into 64 bytes. A layout change therefore shows up as a byte mismatch
 * here.
 */
package io.github.belnenor.app.protocol

import io.github.belnenor.protocol.Init1PuzzlePadding
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The byte layouts of the legacy puzzle/identity handshake and the init1 puzzle padding. */
class HandshakeBytesTest {
    @Test
    fun clientInitRoundTripsWithBigEndianLengthPrefixes() {
        val data = ClientInitData("Bob", clientOsVersion = "", clientHardwareId = "", clientVersion = "",
            clientPlatform = "", clientOs = "", clientSecurityLevel = -2, clientScreenResolutionX = 1080)
        val bytes = ClientInitParser.encodeClientInit(data)
        assertEquals(42, bytes.size)
        // The encoding opens with a two-byte big-endian length, 0 then 3, followed by the
        // nickname's bytes.
        assertArrayEquals(byteArrayOf(0, 3, 'B'.code.toByte()), bytes.copyOf(3))
        assertEquals(data, ClientInitParser.decodeClientInit(bytes))
        // A nickname of 40,000 characters, more than a signed 16-bit length can hold, must still
        // survive the round trip.
        val long = data.copy(clientNickname = "x".repeat(40_000))
        assertEquals(long, ClientInitParser.decodeClientInit(ClientInitParser.encodeClientInit(long)))
    }

    @Test
    fun puzzleIsSolvedBySquaringAndSentWithLengthPrefixedFields() {
        val pow = PowHandshake()
        pow.handleCookieResponse(byteArrayOf(7))
        assertArrayEquals(byteArrayOf(7), pow.getPuzzleRequest())
        // x = 0x80 (unsigned), n = 251, level 2: 128^4 mod 251 = 243 (0xF3), one byte without a sign byte.
        pow.handlePuzzleResponse(serverCookie = byteArrayOf(1, 2), x = byteArrayOf(0x80.toByte()), n = byteArrayOf(0xFB.toByte()), level = 2)
        // Level 2 means two squarings mod n: 128 squared is 69 mod 251, and 69 squared is 243.
        assertArrayEquals(byteArrayOf(0xF3.toByte()), pow.solvePuzzle())
        // The command is the solution, the server cookie and the passed bytes, each behind a
        // two-byte big-endian length: 0,1,F3 then 0,2,1,2 then 0,3,9,9,9.
        assertArrayEquals(byteArrayOf(0, 1, 0xF3.toByte(), 0, 2, 1, 2, 0, 3, 9, 9, 9), pow.buildPuzzleSolveCommand(byteArrayOf(9, 9, 9)))
        assertTrue(pow.isComplete())
    }

    @Test
    fun identityProofSignsChallengeUidAndForumProofInOrder() {
        val (privateKey, publicKey) = CryptoHelper.generateEccKeyPair()
        val handshake = IdentityHandshake(privateKey, publicKey)
        handshake.handleChallengeResponse(byteArrayOf(1, 2, 3))
        val proof = handshake.createIdentityProof(method = 0, uniqueId = "uid", forumProof = byteArrayOf(4))
        assertTrue(handshake.verifyProof(proof, publicKey))
        // The signature covers the challenge, the uniqueId bytes and the forum proof joined in
        // that order, so changing the uid makes verification fail.
        assertTrue(CryptoHelper.ecdsaVerify(byteArrayOf(1, 2, 3) + "uid".toByteArray() + 4, proof.signature, publicKey))
        assertFalse(handshake.verifyProof(proof.copy(uniqueId = "other"), publicKey))
    }

    @Test
    fun init1SolutionIsRightAlignedIn64Bytes() {
        // A short solution is left-padded with zeros, while a 70-byte one keeps only its last 64
        // bytes, values 6 through 69.
        assertArrayEquals(ByteArray(62) + byteArrayOf(1, 2), Init1PuzzlePadding.padSolutionTo64Bytes(byteArrayOf(1, 2)))
        assertArrayEquals(ByteArray(64) { (it + 6).toByte() }, Init1PuzzlePadding.padSolutionTo64Bytes(ByteArray(70) { it.toByte() }))
    }
}
