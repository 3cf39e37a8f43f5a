/*
 * Player states; stateToInt encodes STOPPED through LOADING as 0 to 3, and UNKNOWN as -1.
 */
package io.github.belnenor.protocol

enum class MusicPlayerState { STOPPED, PLAYING, PAUSED, LOADING, UNKNOWN }
