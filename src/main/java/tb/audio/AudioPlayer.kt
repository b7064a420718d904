/*
 * Plays a stored voice file by decoding it packet by packet on a worker thread. play() builds a
 * fresh AudioTrack and starts the worker. The worker's run() reads each packet header, checks the
 * sizes, decodes the Opus payload through the codec and writes the PCM to the track, reporting to
 * the Listener as it goes. pause(), resume() and stop() change the shared state from the caller's
 * thread. The worker checks that state between packets and waits on threadLock while paused. A
 * call made in the wrong state only reports onPlaybackError.
 */
package tb.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Process
import com.torvedor.talkbox.audio.codecs.OpusCodec
import com.allara.tbaudioplugin.DebugLogger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import tb.audio.packet.TBTCPVoicePacket

class AudioPlayer(context: Context,
                  private val codec: OpusCodec,
                  private val key: String,
                  private val filePath: String,
                  private val totalNumOfSamples: Int,
                  private val sampleRate: Int,
                  private val channelOut: Int,
                  private val encoding: Int,
                  private val listener: Listener?): AudioTrack.OnPlaybackPositionUpdateListener, Runnable {

    /**
     * Every callback carries the player's key, so one listener can serve several players.
     */
    interface Listener {
        fun onPlaybackStart(key: String)
        fun onPlaybackProgress(key: String, progress: Double)
        fun onPlaybackFinish(key: String)
        fun onPlaybackStop(key: String)
        fun onPlaybackPause(key: String)
        fun onPlaybackError(key: String, message: String)
    }

    private val LOG_TAG = "AudioManager"
    private var audioTrack: AudioTrack? = null
    private var thread: Thread? = null
    private val audioManager: AudioManager
    /**
     * Shared monitor: the paused worker waits on it, resume() and stop() notify it, and the end of
     * run() and stop() both hold it while they touch the track.
     */
    private val threadLock = java.lang.Object()

    /**
     * Equals one frame interval (60.0), so a progress event goes out after every decoded packet.
     */
    private val PLAYBACK_PROGRESS_INTERVAL = 1 * AudioConfig.STREAMING_VOICE_FRAME_INTERVAL.toDouble()

    private var currentReadOffset = 0L
    private var numOfSamplesPlayed = 0.0
    private var voiceLengthPlayed = 0.0
    private var bufferSize = 0

    private var pState: State = State.STOPPED
    private var pPlaybackType: PlaybackType = PlaybackType.MUSIC

    enum class State(val value: Int){
        READY(1),
        PLAYING(2),
        PAUSED(3),
        STOPPED(4)
    }

    enum class PlaybackType {
        MUSIC,
        VOICE_CALL
    }

    init {

        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Four times the codec's PCM frame buffer length. It is the AudioTrack buffer size and
        // also the largest span a packet may declare.
        this.bufferSize = this.codec.newPcmFrameBuffer().size * 4
        DebugLogger.i(LOG_TAG, "buffer size = ${this.bufferSize}")

    }

    /**
     * From Lollipop on, the track is built from attributes: MUSIC maps to media usage on the music
     * stream, VOICE_CALL to voice-communication usage on the call stream. Older versions pass the
     * stream type straight in. Both use streaming mode, so audio arrives only through write().
     */
    private fun createAudioTrack(playbackType: PlaybackType): AudioTrack {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioTrack(
                    AudioAttributes.Builder()
                            .setLegacyStreamType(if (playbackType == PlaybackType.MUSIC) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL)
                            .setUsage(if (playbackType == PlaybackType.MUSIC) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    AudioFormat.Builder()
                            .setSampleRate(this.sampleRate)
                            .setChannelMask(this.channelOut)
                            .setEncoding(this.encoding)
                            .build(),
                    this.bufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE
            )
        } else {
            AudioTrack(
                    if (playbackType == PlaybackType.MUSIC) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL,
                    this.sampleRate,
                    this.channelOut,
                    this.encoding,
                    this.bufferSize,
                    AudioTrack.MODE_STREAM)
        }
    }

    private fun reset() {
        this.currentReadOffset = 0L
        this.numOfSamplesPlayed = 0.0
        this.voiceLengthPlayed = 0.0
    }

    override fun onMarkerReached(audioTrack: AudioTrack) {

    }

    override fun onPeriodicNotification(audioTrack: AudioTrack) {
    }

    // Public

    fun getPlaybackType() :PlaybackType {
        return this.pPlaybackType
    }

    fun getState(): State {
        return pState
    }

    fun isPlaying() :Boolean {
        return pState == State.PLAYING
    }

    /**
     * Only a PLAYING player can pause. The worker notices PAUSED before its next packet and waits
     * there.
     */
    fun pause() {
        if (getState() != State.PLAYING) {
            this.listener?.onPlaybackError(key,"[Playback] attempt to call pause() with invalid state - ${this.pState}")
            return
        }

        this.audioTrack?.pause()
        this.pState = State.PAUSED
    }

    fun play(playbackType: PlaybackType) {
        // Only a STOPPED player can start. The new state is READY, and run() refuses any other
        // state.
        if (this.pState != State.STOPPED) {
            this.listener?.onPlaybackError(key,"[Playback] attempt to call play() with invalid state - ${this.pState}")
            return
        }
        this.pPlaybackType = playbackType
        // A finished run keeps its stopped track until the next play replaces it.
        this.audioTrack?.release()
        this.audioTrack = this.createAudioTrack(playbackType)
        this.pState = State.READY
        this.thread = Thread(this)
        this.thread?.start()
    }

    /**
     * Same as stop(), so calling it on a player that is already stopped reports an error to the
     * listener.
     */
    fun release() {
        this.stop()
    }

    fun resume() {
        if (getState() != State.PAUSED) {
            this.listener?.onPlaybackError(key,"[Playback] attempt to call resume() with invalid state - ${this.pState}")
            return
        }

        // Restarts the track before waking the worker, so the next write lands on a playing track.
        this.audioTrack?.play()
        this.pState = State.PLAYING
        synchronized(this.threadLock) {
            this.threadLock.notifyAll()
        }
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)

        if (this.pState != State.READY) {
            this.listener?.onPlaybackError(key,"[Playback] run() with invalid state - $pState")
            return
        }

        if (this.audioTrack == null) {
            this.listener?.onPlaybackError(key,"[Playback] run() with AudioTrack not initialized")
            return
        }

        this.pState = State.PLAYING
        this.listener?.onPlaybackStart(key)
        // Kept in a local because stop() may set the field to null while this loop is still
        // running.
        val audioTrack = this.audioTrack!!
        audioTrack.play()

        var error = ""
        val f = File(this.filePath)

        var inputStream: InputStream? = null
        try {
            inputStream = BufferedInputStream(FileInputStream(f))
        } catch (e: Exception) {
            error = e.message.toString()
        }

        if (inputStream == null) {
            audioTrack.stop()
            this.pState = State.STOPPED
            this.listener?.onPlaybackError(key,"[Playback] run() with inputStream == null | $error | $filePath")
            return
        }


        val headerBytes = ByteArray(AudioConfig.TCP_VOICE_PACKET_HEADER_LENGTH)

        if (this.currentReadOffset > 0) {
            inputStream!!.skip(this.currentReadOffset)
            DebugLogger.i(LOG_TAG, "resume with readOffset: $currentReadOffset")
        }


        var hasSentProgressSinceLastFrame = 0.0
        while (!Thread.currentThread().isInterrupted &&
                inputStream!!.read(headerBytes) != -1) {

            if (getState() == State.PAUSED) {
                this.listener?.onPlaybackPause(key)
                try {
                    synchronized(this.threadLock) {
                        // The loop re-checks the state after each wake-up, so only resume() or
                        // stop() ends the wait.
                        while (getState() == State.PAUSED) this.threadLock.wait()
                    }
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
            // After a wait, a stop() ends the loop at once. Any state other than PLAYING skips
            // this header.
            if (getState() == State.STOPPED) {
                break
            } else if (getState() != State.PLAYING) {
                continue
            }

            val packet = TBTCPVoicePacket.createFromBytes(headerBytes)
            if (packet == null) {
                Thread.currentThread().interrupt()
                break
            }

            DebugLogger.i(LOG_TAG, "playback read: ${packet.sequence}|${packet.span}|${packet.timestamp}|${packet.payloadSize}")
            val payloadSize = packet.payloadSize.toInt()
            val span = packet.span.toInt()
            // A payload may not run past the end of the file. For example, with a 1000-byte file
            // and offset 0, 983 bytes remain after the 17-byte header, so a payloadSize of 1000
            // stops playback.
            val remainingBytes = f.length() - this.currentReadOffset - headerBytes.size
            if (payloadSize < 0 || payloadSize.toLong() > remainingBytes ||
                    span <= 0 || span > this.bufferSize) {
                Thread.currentThread().interrupt()
                break
            }
            val opusData = ByteArray(payloadSize)
            val readCount = inputStream!!.read(opusData)
            if (readCount == -1) {
                Thread.currentThread().interrupt()
                break
            }

            // The buffer holds span × 2 shorts, and the decoder is given span as the frame size.
            // For example, a span of 960 gives 1920 shorts.
            val pcmData = ShortArray(span * AudioConfig.AUDIO_BYTE_PER_SAMPLE)
            val decodedSample = this.codec.decode(pcmData, pcmData.size / AudioConfig.AUDIO_BYTE_PER_SAMPLE, opusData, opusData.size, false)
            DebugLogger.i(LOG_TAG, "decoded: $decodedSample")

            // The decoder's return value is the number of shorts written to the track.
            audioTrack.write(pcmData, 0, decodedSample)

            this.currentReadOffset += headerBytes.size + readCount
            // Each packet counts as a full 960-sample, 60 ms frame, whatever the decoder returned.
            // For example, totalNumOfSamples of 9600 is reached after 10 packets, when progress
            // reads 600.0.
            this.numOfSamplesPlayed += AudioConfig.FRAME_SIZE
            this.voiceLengthPlayed += AudioConfig.STREAMING_VOICE_FRAME_INTERVAL

            hasSentProgressSinceLastFrame += AudioConfig.STREAMING_VOICE_FRAME_INTERVAL
            if (hasSentProgressSinceLastFrame >= PLAYBACK_PROGRESS_INTERVAL) {
                this.listener?.onPlaybackProgress(key, this.voiceLengthPlayed)
                hasSentProgressSinceLastFrame = 0.0
            }

            // Leaves the loop once stop() or a failed check has set the interrupt flag.
            if (Thread.currentThread().isInterrupted) {
                Thread.currentThread().interrupt()
                break
            }

            try {
                // Paces the reads 20 ms apart. An interrupt during the sleep keeps the flag set,
                // so the loop test ends the run.
                Thread.sleep(20)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        inputStream?.close()
        synchronized(this.threadLock) {
            // stop() has already stopped the track and marked STOPPED under the same lock, so the
            // worker stops the track only when no stop() has run.
            if (this.pState != State.STOPPED) audioTrack.stop()
        }

        // A run that stop() ended is reported as stopped; any other counts as finished once the
        // counted samples reach totalNumOfSamples. Either way the counters reset and the state
        // returns to STOPPED.
        if (this.pState != State.STOPPED && this.numOfSamplesPlayed >= this.totalNumOfSamples) {
            DebugLogger.i(LOG_TAG,"playback finish")
            this.reset()
            this.pState = State.STOPPED
            this.listener?.onPlaybackFinish(key)
        } else {
            DebugLogger.i(LOG_TAG,"playback stop")
            this.reset()
            this.pState = State.STOPPED
            this.listener?.onPlaybackStop(key)
        }

    }

    /**
     * Only valid from PLAYING or PAUSED. It marks STOPPED, interrupts the worker, releases the
     * track, and waits for the worker to end, so a later play() must build a new one and runs alone.
     */
    fun stop() {
        if (this.pState != State.PLAYING && this.pState != State.PAUSED) {
            this.listener?.onPlaybackError(key,"[Playback] attempt to call stop() with invalid state - ${this.pState}")
            return
        }

        // The worker is joined outside the lock, because the worker takes threadLock at its end
        // and would block against a join made while holding it.
        val worker = this.thread
        var track: AudioTrack? = null
        synchronized(this.threadLock) {
            this.pState = State.STOPPED
            this.thread?.interrupt()
            // Released only after the join, so the worker never writes to a released track.
            track = this.audioTrack
            this.audioTrack?.stop()
            this.audioTrack = null
            try {
                this.threadLock.notifyAll()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        this.thread = null
        // The worker's last steps (reset, STOPPED, the stop event) end before any new run starts.
        if (worker != null && worker !== Thread.currentThread()) worker.join()
        track?.release()
    }
}
