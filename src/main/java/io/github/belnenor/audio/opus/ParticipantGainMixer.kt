/*
 * Mixes gain-weighted 16-bit PCM inputs into one buffer of sampleCount samples. Inputs with
 * non-positive gain or no samples are skipped, and the sum of two or more active inputs is scaled
 * by one over the square root of their count before clamping.
 */
package io.github.belnenor.audio.opus

import kotlin.math.sqrt

object ParticipantGainMixer {

    data class Input(
        val samples: ShortArray,
        val gain: Float,
    )

    fun mix(inputs: List<Input>, sampleCount: Int): ShortArray {
        require(sampleCount >= 0)
        val active = inputs.filter { it.gain > 0f && it.samples.isNotEmpty() }
        /**
         * With nothing active the result is an empty array, not sampleCount zeros.
         */
        if (active.isEmpty()) return ShortArray(0)
        val out = ShortArray(sampleCount)
        /**
         * For example, three active inputs scale every summed sample by about 0.577.
         */
        val normalizationGain = if (active.size == 1) 1.0 else 1.0 / sqrt(active.size.toDouble())
        for (i in 0 until sampleCount) {
            var sum = 0.0
            for (input in active) {
                if (i < input.samples.size) {
                    sum += input.samples[i] * input.gain
                }
            }
            val scaled = (sum * normalizationGain).toLong()
            out[i] = scaled.coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toInt().toShort()
        }
        return out
    }
}
