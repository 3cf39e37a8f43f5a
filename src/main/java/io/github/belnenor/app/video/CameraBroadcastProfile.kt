package io.github.belnenor.app.video

object CameraBroadcastProfile {
    const val WIDTH = 1280
    const val HEIGHT = 720
    const val FPS = 30
    const val MAX_BITRATE_BPS = 2_500_000
    const val MAX_KBPS = 2500

    val TARGET = CameraCaptureProfile(width = WIDTH, height = HEIGHT, fps = FPS)

    /** Lower target for low-memory devices. */
    val LOW_MEMORY_TARGET = CameraCaptureProfile(width = 640, height = 480, fps = FPS)

    /** Conservative last-resort profile when no higher rung works at all. */
    val SAFE_FALLBACK = CameraCaptureProfile(width = 640, height = 480, fps = 15)

    private const val MIN_DIMENSION = 160
    private const val ALIGNMENT = 2

    private val STEP_DOWN_CAPS = listOf(1920 to 1080, 1280 to 720, 854 to 480, 640 to 360)

    fun selectSupported(
        supported: List<CameraCaptureProfile>,
        maxWidth: Int = WIDTH,
        maxHeight: Int = HEIGHT,
    ): CameraCaptureProfile {
        val capWidth = maxWidth.align()
        val capHeight = maxHeight.align()
        val valid = supported
            .asSequence()
            .filter { profile ->
                profile.width >= MIN_DIMENSION &&
                    profile.height >= MIN_DIMENSION &&
                    profile.fps > 0
            }
            .map { profile ->
                profile.copy(
                    width = profile.width.align(),
                    height = profile.height.align(),
                )
            }
            .toList()
        // With nothing usable, the aligned cap itself is returned at FPS, e.g. an empty list with
        // defaults gives 1280x720@30.
        if (valid.isEmpty()) return CameraCaptureProfile(capWidth, capHeight, FPS)

        val bounded = valid.filter { it.width <= capWidth && it.height <= capHeight }
        // When nothing fits the cap, the smallest area wins, so the result can exceed the cap;
        // valid is non-empty here, so both min and max always exist.
        val selected = if (bounded.isEmpty()) {
            valid.minWithOrNull(
                compareBy<CameraCaptureProfile> { it.width.toLong() * it.height }.thenBy { it.width },
            )!!
        } else {
            // Exact 16:9 beats larger area, e.g. 640x360 is chosen over 800x600 under a 1280x720
            // cap.
            bounded.maxWithOrNull(
                compareBy<CameraCaptureProfile> { if (it.isWidescreen()) 1 else 0 }
                    .thenBy { it.width.toLong() * it.height }
                    .thenBy { it.width },
            )!!
        }
        // Uses the highest fps listed for that exact size, clamped to 1..FPS.
        return selected.copy(fps = bestFpsFor(selected, valid))
    }

    /**
     * Builds the ordered list of capture profiles to try: the best profile for the
     * requested cap first, then progressively smaller steps while the cap allows,
     * and finally [SAFE_FALLBACK].
     */
    fun fallbackChain(
        supported: List<CameraCaptureProfile>,
        maxWidth: Int = WIDTH,
        maxHeight: Int = HEIGHT,
    ): List<CameraCaptureProfile> {
        // Keyed by size and in insertion order: the first profile offered for a size wins and
        // later duplicates are dropped.
        val chain = LinkedHashMap<Pair<Int, Int>, CameraCaptureProfile>()
        fun offer(profile: CameraCaptureProfile) {
            chain.putIfAbsent(profile.width to profile.height, profile)
        }
        offer(selectSupported(supported, maxWidth, maxHeight))
        // Steps larger than the requested cap are skipped, and so are selections that overshoot a
        // step's cap.
        STEP_DOWN_CAPS
            .filter { (w, h) -> w <= maxWidth && h <= maxHeight }
            .forEach { (w, h) ->
                val candidate = selectSupported(supported, w, h)
                // Only add if the selection actually fits within the lower cap.
                if (candidate.width <= w.align() && candidate.height <= h.align()) offer(candidate)
            }
        // Added last; if 640x480 is already present, the earlier entry and its fps are kept.
        offer(SAFE_FALLBACK)
        return chain.values.toList()
    }

    /** Profile for screen capture, scaled down to fit within [WIDTH] x [HEIGHT]. */
    fun screenCaptureProfile(displayWidth: Int, displayHeight: Int): CameraCaptureProfile {
        val w = displayWidth.coerceAtLeast(MIN_DIMENSION)
        val h = displayHeight.coerceAtLeast(MIN_DIMENSION)
        // The long side fits WIDTH and the short side fits HEIGHT, with orientation kept and no
        // upscaling, e.g. 1440x3200 scales by 0.4 to 576x1280.
        val scale = minOf(
            WIDTH / maxOf(w, h).toFloat(),
            HEIGHT / minOf(w, h).toFloat(),
            1f,
        )
        return CameraCaptureProfile(
            width = (w * scale).toInt().align(),
            height = (h * scale).toInt().align(),
            fps = 15,
        )
    }

    /** Resolution cap for a camera quality preset; `AUTO` follows the memory-tier ceiling. */
    fun capFor(quality: CameraQuality, lowMemory: Boolean): Pair<Int, Int> = when (quality) {
        CameraQuality.AUTO ->
            if (lowMemory) LOW_MEMORY_TARGET.width to LOW_MEMORY_TARGET.height else WIDTH to HEIGHT
        CameraQuality.SD -> CameraQuality.SD.maxWidth to CameraQuality.SD.maxHeight
        CameraQuality.HD -> CameraQuality.HD.maxWidth to CameraQuality.HD.maxHeight
        CameraQuality.FHD -> CameraQuality.FHD.maxWidth to CameraQuality.FHD.maxHeight
    }

    /**
     * Resolution-aware bitrate ceiling for the encoder, in kbit/s.
     *
     * Scales with the pixel count of the profile, capped at the wire ceiling.
     */
    fun maxKbps(profile: CameraCaptureProfile): Int {
        val pixels = profile.width.toLong() * profile.height
        return when {
            pixels >= 1920L * 1080 -> MAX_BITRATE_BPS / 1000          // ~1080p -> 2500
            pixels >= 1280L * 720 -> 2000                             // 720p   -> 2000
            pixels >= 854L * 480 -> 1200                              // ~480p  -> 1200
            else -> 800                                               // small  -> 800
        }.coerceAtMost(MAX_BITRATE_BPS / 1000)
    }

    /** [maxKbps] scaled by a user bitrate level, clamped to the wire ceiling. */
    fun maxKbps(profile: CameraCaptureProfile, bitrate: CameraBitrate): Int {
        val base = maxKbps(profile)
        val scaled = when (bitrate) {
            CameraBitrate.AUTO, CameraBitrate.MEDIUM -> base
            // Halved with a 200 floor, e.g. 720p gives 1000 and 640x360 gives 400.
            CameraBitrate.LOW -> (base * 0.5).toInt().coerceAtLeast(200)
            // HIGH ignores resolution and always returns the ceiling.
            CameraBitrate.HIGH -> MAX_BITRATE_BPS / 1000
        }
        return scaled.coerceAtMost(MAX_BITRATE_BPS / 1000)
    }

    /** [maxKbps] in bits/s. */
    fun maxBitrateBps(profile: CameraCaptureProfile): Int = maxKbps(profile) * 1000

    fun maxBitrateBps(profile: CameraCaptureProfile, bitrate: CameraBitrate): Int =
        maxKbps(profile, bitrate) * 1000

    /** Quality floor for CBR at the profile's default target. */
    fun minBitrateBps(profile: CameraCaptureProfile): Int =
        minBitrateBps(profile, maxBitrateBps(profile))

    /**
     * Quality floor for CBR at an explicit target: a pixel-tier floor that never
     * exceeds half the target.
     */
    fun minBitrateBps(profile: CameraCaptureProfile, maxBitrateBps: Int): Int {
        val pixels = profile.width.toLong() * profile.height
        val tierFloor = when {
            pixels >= 1280L * 720 -> 600_000   // 720p+ : ~0.6 Mbit/s floor.
            pixels >= 854L * 480 -> 350_000    // ~480p  : ~0.35 Mbit/s floor.
            else -> 200_000                    // small  : ~0.2 Mbit/s floor.
        }
        // The floor never exceeds half the target and stays at least 1, e.g. 720p at 1000 kbit/s
        // gives 500,000 rather than 600,000.
        return tierFloor.coerceAtMost((maxBitrateBps / 2).coerceAtLeast(1))
    }

    /**
     * Raises to MIN_DIMENSION, then rounds down to even, e.g. 855 becomes 854 and 100 becomes 160.
     */
    private fun Int.align(): Int {
        val value = coerceAtLeast(MIN_DIMENSION)
        return value - (value % ALIGNMENT)
    }

    /**
     * Only exact 16:9 counts, so 854x480 is not widescreen.
     */
    private fun CameraCaptureProfile.isWidescreen(): Boolean =
        width * 9 == height * 16

    private fun bestFpsFor(
        selected: CameraCaptureProfile,
        valid: List<CameraCaptureProfile>,
    ): Int = valid
        .filter { it.width == selected.width && it.height == selected.height }
        .maxOfOrNull { it.fps }
        ?.coerceIn(1, FPS)
        ?: FPS
}
