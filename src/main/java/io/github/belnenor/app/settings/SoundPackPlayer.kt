/*
 * Plays short WAV cues from app assets through one lazily built, shared SoundPool, cached by pack
 * and sound key. The first request for a sound resolves its asset path, starts an asynchronous
 * load and records the key as pending. The load-complete listener then closes the asset descriptor
 * and plays each pending key; on a failed load it drops the cache entry so a later request
 * retries. One lock guards all map and set state, while playback runs outside it. Volume follows
 * the loudest of three system streams, and nothing plays when all are silent.
 */
package io.github.belnenor.app.settings

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log
import kotlin.math.max

object SoundPackPlayer {

    private const val TAG = "SoundPackPlayer"
    private const val ASSETS_SPEECH_PATH = "speech"
    private const val ASSETS_SPEECH_MALE_PATH = "speech_male"
    private const val ASSETS_EFFECTS_PATH = "effects"

    const val KEY_MESSAGE_SEND = "message.send"
    const val KEY_MESSAGE_RECEIVED = "message.received"
    const val KEY_SOUND_TEST = "sound.test"

    private val lock = Any()
    private var soundPool: SoundPool? = null
    private val soundMap = mutableMapOf<String, Int>()
    private var appContext: Context? = null
    /**
     * Asset descriptors stay open here from the start of a load until the listener reports
     * completion; an entry here marks a sample as still loading.
     */
    private val pendingAfds = mutableMapOf<Int, AssetFileDescriptor>()
    /**
     * Cache keys waiting for their first playback; because this is a set, three requests during
     * one load still give a single playback.
     */
    private val pendingPlayKeys = mutableSetOf<String>()

    fun playSound(context: Context, soundKey: String, packId: String) {
        // The "minimal" pack plays nothing, and no pool is created for it.
        if (packId == "minimal") return
        if (soundKey.isBlank()) return

        // The same sound key is cached separately per pack, e.g. "default_male:user.left" and
        // "default:user.left".
        val cacheKey = cacheKey(packId, soundKey)
        try {
            val resolvedId: Int? = synchronized(lock) {
                val appCtx = context.applicationContext
                ensurePoolLocked(appCtx)

                val cached = soundMap[cacheKey]
                if (cached != null) {
                    // Still loading: play once the load completes
                    if (pendingAfds.containsKey(cached)) {
                        pendingPlayKeys.add(cacheKey)
                        null
                    } else {
                        cached
                    }
                } else {
                    // loadSoundLocked returns null on every path, so a first request plays only
                    // through the load-complete listener.
                    loadSoundLocked(soundKey, packId, cacheKey)
                }
            }
            // Playback runs outside the lock, so the AudioManager queries and SoundPool.play do
            // not hold it.
            if (resolvedId != null) {
                playLoaded(context.applicationContext, resolvedId)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to play $soundKey", e)
        }
    }

    fun playConnect(context: Context, packId: String) = playSound(context, "connection.connected", packId)

    fun playDisconnect(context: Context, packId: String, reasonId: Int? = null) {
        val key = when (reasonId) {
            3 -> "connection.disconnected.timeout"
            6 -> "connection.banned"
            4 -> "channel.kicked"
            5 -> "server.kicked"
            else -> "connection.disconnected"
        }
        playSound(context, key, packId)
    }

    fun playWhisper(context: Context, packId: String) = playSound(context, "user.poked.self", packId)

    fun playMessageSend(context: Context, packId: String) = playSound(context, KEY_MESSAGE_SEND, packId)

    fun playMessageReceived(context: Context, packId: String) = playSound(context, KEY_MESSAGE_RECEIVED, packId)

    fun playTest(context: Context, packId: String) = playSound(context, KEY_SOUND_TEST, packId)

    fun playPttPress(context: Context, packId: String) = playSound(context, "microphone.ptt", packId)

    fun soundKeyForClientLeave(reasonId: Int): String = when (reasonId) {
        6 -> "user.left.banned"
        4 -> "user.left.kicked.channel"
        3 -> "user.left.timeout"
        5 -> "user.left.kicked.server"
        8 -> "user.left.disconnect"
        else -> "user.left"
    }

    fun soundKeyForClientJoin(fromChannelId: Int): String =
        if (fromChannelId > 0) "user.joined.moved" else "user.joined"

    internal fun assetPathForSoundKey(soundKey: String, packId: String = "default"): String? {
        // Keys containing "..", slashes or backslashes are refused, so a key cannot point outside
        // its asset folder.
        if (soundKey.isBlank() || soundKey.contains("..") || soundKey.contains('/') || soundKey.contains('\\')) {
            return null
        }
        // Message keys use the effects folder for every pack, and other keys use the pack's
        // folder, e.g. "user.left" with "default_male" gives "speech_male/user.left.wav".
        return when (soundKey) {
            KEY_MESSAGE_SEND -> "$ASSETS_EFFECTS_PATH/message_send.wav"
            KEY_MESSAGE_RECEIVED -> "$ASSETS_EFFECTS_PATH/message_received.wav"
            else -> {
                val folder = speechAssetFolder(packId)
                "$folder/$soundKey.wav"
            }
        }
    }

    internal fun speechAssetFolder(packId: String): String =
        if (packId == "default_male") {
            ASSETS_SPEECH_MALE_PATH
        } else {
            ASSETS_SPEECH_PATH
        }

    private fun cacheKey(packId: String, soundKey: String) = "$packId:$soundKey"

    /** Volume as a fraction of maxVolume, clamped to [0, 1]; 1 when maxVolume is not positive. */
    internal fun playbackVolumeRatio(volume: Int, maxVolume: Int): Float =
        if (maxVolume > 0) (volume.toFloat() / maxVolume).coerceIn(0f, 1f) else 1f

    /**
     * Takes the highest volume ratio of the music, voice-call and system streams; e.g. 0/15, 3/5
     * and 2/7 give 0.6.
     */
    internal fun resolvePlaybackVolume(audioManager: AudioManager): Float {
        val streams = intArrayOf(
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.STREAM_SYSTEM,
        )
        var best = playbackVolumeRatio(
            audioManager.getStreamVolume(streams[0]),
            audioManager.getStreamMaxVolume(streams[0]),
        )
        for (i in 1 until streams.size) {
            val s = streams[i]
            best = max(
                best,
                playbackVolumeRatio(
                    audioManager.getStreamVolume(s),
                    audioManager.getStreamMaxVolume(s),
                ),
            )
        }
        return best
    }

    private fun ensurePoolLocked(appCtx: Context) {
        // The pool is built once per process, and later calls keep the first application context.
        if (soundPool != null) return
        appContext = appCtx.applicationContext
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Up to five samples can play at once.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(attrs)
            .build()
            .also { pool ->
                pool.setOnLoadCompleteListener { _, sampleId, status ->
                    val keysToPlay: List<String>
                    synchronized(lock) {
                        // The descriptor is closed whatever the status; a nonzero status means the
                        // load failed.
                        runCatching { pendingAfds.remove(sampleId)?.close() }
                        if (status != 0) {
                            keysToPlay = emptyList()
                            val keysToRemove = soundMap
                                .filterValues { it == sampleId }
                                .mapValues { it.value }
                            pendingPlayKeys.removeAll(keysToRemove.keys)
                            // Removing the cache entry makes the next playSound call for this
                            // sound start a fresh load.
                            soundMap.entries.removeAll { it.value == sampleId }
                        } else {
                            val playPackKeys = soundMap
                                .filterValues { it == sampleId }
                                .mapValues { it.value }
                            keysToPlay = playPackKeys.keys.filter { pendingPlayKeys.remove(it) }
                        }
                    }
                    val ctx = appContext ?: return@setOnLoadCompleteListener
                    // Each waiting key is played after the lock is released.
                    keysToPlay.forEach { playLoaded(ctx, sampleId) }
                }
            }
    }

    private fun loadSoundLocked(soundKey: String, packId: String, cacheKey: String): Int? {
        val ctx = appContext ?: return null
        val assetPath = assetPathForSoundKey(soundKey, packId) ?: return null
        val pool = soundPool ?: return null
        return try {
            val afd = ctx.assets.openFd(assetPath)
            val soundId = pool.load(afd, 1)
            // SoundPool.load returns 0 when it cannot start a load; the descriptor is then closed
            // here, since the listener will never report this sample.
            if (soundId == 0) {
                runCatching { afd.close() }
                null
            } else {
                soundMap[cacheKey] = soundId
                pendingAfds[soundId] = afd
                // Queues the request that started the load, so the listener plays it when loading
                // finishes.
                pendingPlayKeys.add(cacheKey)
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load sound $assetPath", e)
            null
        }
    }

    private fun playLoaded(ctx: Context, soundId: Int) {
        val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val volume = resolvePlaybackVolume(audioManager)
        // When all three streams are muted, playback is skipped.
        if (volume <= 0f) return
        try {
            // Plays with the same volume on left and right, priority 1, no loop and normal rate.
            soundPool?.play(soundId, volume, volume, 1, 0, 1f)
        } catch (e: Exception) {
            Log.w(TAG, "SoundPool.play failed", e)
        }
    }
}
