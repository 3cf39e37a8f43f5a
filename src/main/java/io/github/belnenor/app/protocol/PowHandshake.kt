package io.github.belnenor.app.protocol

/**
 * PoW handshake protocol handler.
 */
class PowHandshake {

    /**
     * Only the methods below move this; no method checks the current state before changing it.
     */
    private var state = PowState.IDLE
    private var clientCookie: ByteArray? = null
    private var serverCookie: ByteArray? = null
    private var puzzle: PowPuzzle? = null
    private var puzzleResult: ByteArray? = null

    /**
     * Generate cookie request command data
     */
    fun getCookieRequest(): ByteArray {
        state = PowState.COOKIE_REQUEST_SENT
        // The cookie request has an empty payload. Only the state changes here.
        return ByteArray(0)
    }

    /**
     * Handle cookie response
     */
    fun handleCookieResponse(cookie: ByteArray) {
        clientCookie = cookie
        state = PowState.COOKIE_RECEIVED
    }

    /**
     * Generate puzzle request
     */
    fun getPuzzleRequest(): ByteArray {
        // Throws IllegalArgumentException if no cookie response has been handled yet.
        require(clientCookie != null) { "Must have client cookie first" }
        state = PowState.PUZZLE_REQUEST_SENT
        // Command: copy of the client cookie
        return clientCookie!!.copyOf()
    }

    /**
     * Handle puzzle response
     */
    fun handlePuzzleResponse(
        serverCookie: ByteArray,
        x: ByteArray,
        n: ByteArray,
        level: Int
    ) {
        this.serverCookie = serverCookie
        // clientCookie!! throws NullPointerException if this runs before handleCookieResponse.
        puzzle = PowPuzzle(
            clientCookie = clientCookie!!,
            serverCookie = serverCookie,
            x = ByteUtils.toBigInteger(x),
            n = ByteUtils.toBigInteger(n),
            level = level
        )
        state = PowState.PUZZLE_RECEIVED
    }

    /**
     * Solve the puzzle (blocking)
     * Returns the encoded solution; throws if not solved within timeout
     */
    fun solvePuzzle(timeoutMs: Long = 10000): ByteArray {
        val p = puzzle ?: throw IllegalStateException("No puzzle to solve")

        val solver = PuzzleSolver(p.n, p.level)
        // A null result means the timeout ran out. Throwing leaves the state at PUZZLE_RECEIVED,
        // so a later call can retry the same puzzle.
        val result = solver.solveWithTimeout(p.x, timeoutMs)
            ?: throw IllegalStateException("Puzzle solve timed out")

        puzzleResult = ByteUtils.fromBigInteger(result)
        state = PowState.PUZZLE_SOLVED
        // Returns the stored array itself, so changing it also changes the Y that
        // buildPuzzleSolveCommand sends.
        return puzzleResult!!
    }

    /**
     * Build the solution command data (to be encrypted and sent)
     * Format: Y_length (2) + Y + cookie_length (2) + cookie + client_initiv_length (2) + client_initiv
     */
    fun buildPuzzleSolveCommand(clientInitiv: ByteArray): ByteArray {
        val y = puzzleResult ?: throw IllegalArgumentException("Must solve puzzle first")
        val cookie = serverCookie ?: throw IllegalArgumentException("Must solve puzzle first")

        val yLen = ByteUtils.toBytes(y.size, 2)
        val cookieLen = ByteUtils.toBytes(cookie.size, 2)
        val initivLen = ByteUtils.toBytes(clientInitiv.size, 2)

        // Each field has a 2-byte length prefix. For example, a 64-byte Y, an 8-byte cookie and a
        // 16-byte IV give 2+64+2+8+2+16 = 94 bytes.
        val result = ByteArray(2 + y.size + 2 + cookie.size + 2 + clientInitiv.size)
        var offset = 0

        System.arraycopy(yLen, 0, result, offset, 2); offset += 2
        System.arraycopy(y, 0, result, offset, y.size); offset += y.size
        System.arraycopy(cookieLen, 0, result, offset, 2); offset += 2
        System.arraycopy(cookie, 0, result, offset, cookie.size); offset += cookie.size
        System.arraycopy(initivLen, 0, result, offset, 2); offset += 2
        System.arraycopy(clientInitiv, 0, result, offset, clientInitiv.size)

        // The state only advances once the buffer has been fully built.
        state = PowState.PUZZLE_SOLVE_SENT
        return result
    }

    /**
     * Check if handshake is complete
     */
    fun isComplete(): Boolean = state == PowState.PUZZLE_SOLVE_SENT

    /**
     * Get current state
     */
    fun getState(): PowState = state
}
