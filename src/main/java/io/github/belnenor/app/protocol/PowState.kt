package io.github.belnenor.app.protocol

/**
 * State machine for PoW handshake
 */
enum class PowState {
    /**
     * Listed in handshake order.
     */
    IDLE,
    COOKIE_REQUEST_SENT,
    COOKIE_RECEIVED,
    PUZZLE_REQUEST_SENT,
    PUZZLE_RECEIVED,
    PUZZLE_SOLVED,
    /**
     * isComplete() returns true only in this state.
     */
    PUZZLE_SOLVE_SENT
}
