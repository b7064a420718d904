/*
 * Plays short sound clips through a SoundPool that allows eight streams at once. loadSound() takes
 * a map holding a string "soundId" and an AssetFileDescriptor "afd". It loads the clip and
 * remembers its pool id under that string. playSound() looks up the id and starts a stream.
 */
package tb.audio

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

class AudioSoundPool(val context: Context) {

    private val kMaxStreams = 8
    private var soundMap = hashMapOf<String, Int>()
    private val audioManager: AudioManager
    private val soundPool: SoundPool

    init {
        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // From Lollipop on, the pool is built with game-usage, sonification attributes. Older
        // versions use the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.soundPool = SoundPool.Builder().setAudioAttributes(
                    AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            ).setMaxStreams(kMaxStreams).build()
        } else {
            this.soundPool = SoundPool(kMaxStreams, AudioManager.STREAM_MUSIC, 0)
        }
    }

    @Throws(Throwable::class)
    fun loadSound(soundAFDItem: Map<String, Any>) {
        val soundId = soundAFDItem["soundId"] as String?
        val afd = soundAFDItem["afd"] as AssetFileDescriptor?

        if (soundId == null || soundId.isEmpty()) {
            throw Exception("[AudioSoundPool] loadSound() with soundId == null")
        }

        if (afd == null) {
            throw Exception("[AudioSoundPool] loadSound() with afd == null")
        }

        // A repeated soundId replaces the earlier mapping. SoundPool loads in the background, so a
        // play before loading ends may not sound.
        this.soundMap[soundId] = this.soundPool.load(afd, 1)
    }

    @Throws(Throwable::class)
    fun loadSounds(soundItems: List<Map<String, Any>>) {
        // Stops at the first item that throws, and clips already loaded stay in the map.
        for (soundItem in soundItems) {
            this.loadSound(soundItem)
        }
    }

    fun playSound(soundId: String) :Int {
        val soundPoolId = this.soundMap[soundId]

        if (soundPoolId != null) {
            // Full volume on both sides, priority 1, no loop, normal rate. The returned stream id
            // is what stopSound() takes, and an unknown soundId gives 0.
            return this.soundPool.play(soundPoolId, 1f, 1f, 1, 0, 1f)
        } else {
            return 0
        }
    }

    fun release() {

    }

    fun stopSound(streamId: Int) {
        this.soundPool.stop(streamId)
    }

}
