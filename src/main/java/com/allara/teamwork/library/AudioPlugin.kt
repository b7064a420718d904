/*
 * Connects an AudioRecorder, an AudioEncoder and an AudioPlayer to one outer Listener, and also
 * plays pooled system sounds and vibrations. During recording, onRecordingReady creates the
 * encoder and each onRecordingAudioData chunk is queued for encoding. Each encoded packet goes to
 * didRecordData, and recordingDidStop is held back until the queued chunks are encoded. One
 * recorder and one player are kept at a time; starting a new one releases the previous one first.
 * Playback callbacks are logged and forwarded under the caller's key.
 */
package com.allara.teamwork.library

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.torvedor.talkbox.audio.codecs.OpusCodec
import com.allara.tbaudioplugin.DebugLogger
import tb.audio.AudioConfig
import tb.audio.AudioPlayer
import tb.audio.AudioSoundPool
import tb.audio.packet.TBTCPVoicePacket

class AudioPlugin(
    private val context: Context,
    private val listener: Listener
): AudioEncoder.Listener, AudioRecorder.Listener, AudioPlayer.Listener {

    private val logTag = "AudioPlugin"
    /**
     * One codec instance is shared by the encoder and every player this plugin creates.
     */
    private val opusCodec: OpusCodec = OpusCodec()
    private val audioSoundPool: AudioSoundPool
    private val vibrator: Vibrator

    private var currentAudioRecorder: AudioRecorder? = null
    private var audioEncoder: AudioEncoder? = null
    private var currentAudioPlayer: AudioPlayer? = null


    init {
        audioSoundPool = AudioSoundPool(context)

        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // A failed open is only logged; construction still completes, and the same codec is still
        // handed to encoders and players.
        val ret = opusCodec.openCodec(
            AudioConfig.RECORDER_SAMPLE_RATE,
            AudioConfig.NUM_CHANNEL,
            AudioConfig.OPUS_BITRATE,
            AudioConfig.STREAMING_VOICE_FRAME_INTERVAL,
            5000,
            false,
            true,
            true
        )

        if (!ret) {
            DebugLogger.e(logTag, "fail to open OpusCodec")
        }
    }

    private fun createAudioPlayer(key: String, audioFilePath:String, totalNumberOfSamples: Int) = AudioPlayer(
        context = context,
        key = key,
        codec = opusCodec,
        filePath = audioFilePath,
        totalNumOfSamples = totalNumberOfSamples,
        sampleRate = AudioConfig.RECORDER_SAMPLE_RATE,
        channelOut = AudioConfig.CHANNEL_OUT_CONFIG,
        encoding = AudioConfig.AUDIO_FORMAT,
        listener = this
    )

    private fun createAudioRecorder() = AudioRecorder(
        audioSource = AudioConfig.AUDIO_SOURCE,
        sampleRate = AudioConfig.RECORDER_SAMPLE_RATE,
        channelConfig = AudioConfig.CHANNEL_IN_CONFIG,
        audioFormat = AudioConfig.AUDIO_FORMAT,
        interval = AudioConfig.STREAMING_VOICE_FRAME_INTERVAL.toInt(),
        listener = this
    )

    private fun releaseCurrentAudioPlayer() {
        // The player is released only when it is not already STOPPED; with no player the safe call
        // does nothing and the field is simply cleared.
        if (currentAudioPlayer?.getState() != AudioPlayer.State.STOPPED) currentAudioPlayer?.release()
        currentAudioPlayer = null
    }

    private fun releaseCurrentAudioRecorder() {

        // The encoder is shut down and cleared before the recorder is disposed, so any chunk
        // delivered afterwards finds no encoder and is ignored.
        audioEncoder?.release()
        audioEncoder = null

        currentAudioRecorder?.dispose()
        currentAudioRecorder = null
    }

    fun dispose() {
        this.releaseCurrentAudioRecorder()
        this.releaseCurrentAudioPlayer()
        this.audioSoundPool.release()
    }

    fun isPlaying(): Boolean = currentAudioPlayer?.isPlaying() ?: false

    fun isRecording(): Boolean = currentAudioRecorder?.isRecording ?: false
    // Recording handler
    override fun onAudioDataEncoded(tbTcpVoicePacket: TBTCPVoicePacket) {
        DebugLogger.i(logTag, "onAudioDataEncoded - ${tbTcpVoicePacket.sequence}|${tbTcpVoicePacket.timestamp}|${tbTcpVoicePacket.span}|${tbTcpVoicePacket.payloadSize}|${tbTcpVoicePacket.toBytes().size}")
        listener.didRecordData(tbTcpVoicePacket)
    }

    /**
     * Runs on the encoder's worker thread, called by the last task once recording has stopped;
     * shutting the encoder down here refuses any further chunks.
     */
    override fun onAllAudioDataEncoded() {
        audioEncoder?.release()
        listener.recordingDidStop()
        DebugLogger.i(logTag, "onRecordingStop")
    }

    /**
     * Before onRecordingReady has created the encoder, the safe call drops the chunk.
     */
    override fun onRecordingAudioData(data: ShortArray) {
        audioEncoder?.enqueueEncodingTask(data)
        DebugLogger.i(logTag, "onRecordingAudioData - ${data.size}")
    }

    override fun onRecordingError(message: String) {
        // The encoder is shut down but not cleared, so later chunks reach it and are logged as
        // discarded.
        audioEncoder?.release()
        DebugLogger.i(logTag, "onRecordingError - $message")
        listener.recordingDidError(message)
    }

    override fun onRecordingReady() {
        // Each recording gets a fresh encoder whose counters both start at 1, so tasksDone equals
        // taskNum until the first chunk is queued.
        audioEncoder = AudioEncoder(
            codec = opusCodec,
            listener = this
        )
        DebugLogger.i(logTag, "onRecordingReady")
    }

    override fun onRecordingStart() {
        DebugLogger.i(logTag, "onRecordingStart")
        listener.recordingDidStart()
    }

    override fun onRecordingStop() {

        // With no encoder nothing can be pending, so the stop is reported at once.
        if (audioEncoder == null) {
            listener.recordingDidStop()
            DebugLogger.i(logTag, "onRecordingStop")
            return
        }

        audioEncoder?.let { audioEncoder ->
            if (audioEncoder.tasksDone == audioEncoder.taskNum) {
                listener.recordingDidStop()
                DebugLogger.i(logTag, "onRecordingStop")
            } else {
                audioEncoder.shouldFireAllEncoded = true
            }
        }
    }

    // Playback handler
    override fun onPlaybackError(key: String, message: String) {
        DebugLogger.i(logTag, "onPlaybackError - $message")
        listener.playbackDidError(key, message)
    }

    override fun onPlaybackFinish(key: String) {
        DebugLogger.i(logTag, "onPlaybackFinish")
        listener.playbackDidFinish(key)
    }

    override fun onPlaybackPause(key: String) {
        DebugLogger.i(logTag, "onPlaybackPause")
        listener.playbackDidPause(key)
    }

    override fun onPlaybackProgress(key: String, progress: Double) {
        DebugLogger.i(logTag, "onPlaybackProgress - ${progress}")
        listener.playbackInProgress(key, progress)
    }

    override fun onPlaybackStart(key: String) {
        DebugLogger.i(logTag, "onPlaybackStart")
        listener.playbackDidStart(key)
    }

    override fun onPlaybackStop(key: String) {
        DebugLogger.i(logTag, "onPlaybackStop")
        listener.playbackDidStop(key)
    }

    fun pausePlaying() {
        currentAudioPlayer?.pause()
    }

    // SoundPool
    @Throws(Throwable::class)
    fun playSystemSound(soundId: String): Int {
        val streamId = audioSoundPool.playSound(soundId)
        // A stream id of 0 is treated as a failed play and thrown instead of returned.
        if (streamId == 0) throw Exception("[AudioSoundPool] playSystemSound() with streamId == 0")

        return streamId
    }

    // Vibrator
    @SuppressLint("MissingPermission")
    @Throws(Throwable::class)
    fun playVibration(tbVibration: String) {

        if (!vibrator.hasVibrator()) throw Exception("[Vibrator] playVibration() has no vibrator")

        // Both strengths last 300 ms. From Android O they differ only in amplitude, 200 versus 50
        // out of 255; older versions ignore strength and vibrate plainly.
        when(tbVibration) {
            "strong" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(300, 200))
                } else {
                    vibrator.vibrate(300)
                }
            }
            "weak" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(300, 50))
                } else {
                    vibrator.vibrate(300)
                }
            }
            else -> throw Exception("Vibrator] playVibration() with invalid tbVibration - $tbVibration")
        }
    }

    @Throws(Throwable::class)
    fun registerSystemSounds(soundAFDItems: List<Map<String, Any>>) {
        audioSoundPool.loadSounds(soundAFDItems)
    }

    fun startPlayingVoiceWithData(key: String, data: ByteArray, type: String) {
    }

    fun startPlayingVoiceWithFilePath(key: String, filePath: String, outputChannel: String) {

        // An unknown channel is reported through the listener rather than thrown, and the current
        // player is left untouched.
        if (outputChannel != "speaker" && outputChannel != "earpiece") {
            listener.playbackDidError(key, "[Playback] startPlayingVoiceWithFilePath with invalid outputChannel - $outputChannel")
            return
        }

        releaseCurrentAudioPlayer()

        // "speaker" plays as MUSIC and "earpiece" as VOICE_CALL.
        val playbackType = if (outputChannel == "speaker") AudioPlayer.PlaybackType.MUSIC else AudioPlayer.PlaybackType.VOICE_CALL

        currentAudioPlayer = this.createAudioPlayer(key, filePath, 100)
        currentAudioPlayer?.play(playbackType)
    }

    fun startVoiceRecording(type: String) {

        // Only "opus" and "pcm" are accepted; anything else goes to recordingDidError and the
        // current recorder is not touched.
        if (type != "opus" && type != "pcm") {
            listener.recordingDidError("[Recording] startVoiceRecording with error type - $type")
            return
        }

        // Tearing down the old recorder and encoder first means each session starts with a new
        // recorder and, after onRecordingReady, a new encoder.
        releaseCurrentAudioRecorder()
        currentAudioRecorder = createAudioRecorder()

        currentAudioRecorder?.prepare()
        currentAudioRecorder?.start()
    }

    fun stopPlaying() {
        currentAudioPlayer?.stop()
    }

    /**
     * This only asks the recorder to stop; recordingDidStop arrives later through onRecordingStop,
     * possibly only after pending chunks are encoded.
     */
    fun stopVoiceRecording() {
        currentAudioRecorder?.stop()
    }


    interface Listener {
        fun playbackInProgress(key: String, progress: Double)
        fun playbackDidFinish(key: String)
        fun playbackDidStart(key: String)
        fun playbackDidPause(key: String)
        fun playbackDidStop(key: String)
        fun playbackDidError(key: String, message: String)

        fun recordingDidStart()
        fun recordingDidStop()
        fun recordingDidError(message: String)
        fun didRecordData(audioData: TBTCPVoicePacket)
    }
}
