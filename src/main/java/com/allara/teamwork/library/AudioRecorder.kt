/*
 * Captures microphone PCM on its own thread and hands it to a Listener in fixed-size ShortArray
 * frames. A caller sets the enable flags, calls prepare() to build the AudioRecord with any
 * requested effects, then calls start(), which moves READY to RECORDING and runs run() on a new
 * Thread; stop() and dispose() end it. pState is read by both the caller's thread and the
 * recording thread, and each step checks it first. Failures are reported through onRecordingError
 * rather than thrown.
 */
package com.allara.teamwork.library

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Process
import com.allara.tbaudioplugin.DebugLogger

class AudioRecorder : Runnable {
    private val LOG_TAG = "AudioRecorder"
    /**
     * These three flags are read only inside createAudioRecord, so they must be set before
     * prepare() to have any effect.
     */
    var enableNoiseSuppressor: Boolean
    var enableAcousticEchoCanceler: Boolean
    var enableAutomaticGain: Boolean
    private var noiseSuppressor: NoiseSuppressor? = null
    private var automaticGainControl: AutomaticGainControl? = null
    private var acousticEchoCanceler: AcousticEchoCanceler? = null
    /**
     * prepare() sets READY, start() sets RECORDING, and stop(), a read error or the end of run()
     * sets STOPPED; ERROR is never assigned in this class.
     */
    enum class State(val value: Int) {
        INITIALIZING(0), READY(1), RECORDING(2), ERROR(3), STOPPED(4);
    }

    private var pState = State.INITIALIZING
    interface Listener {
        fun onRecordingReady()
        fun onRecordingStart()
        fun onRecordingStop()
        fun onRecordingError(message: String)
        fun onRecordingAudioData(data: ShortArray)
    }

    private val listener: Listener?
    private var audioRecord: AudioRecord? = null
    private var audioSource: Int
    /**
     * Size in bytes handed to the AudioRecord constructor, raised to at least getMinBufferSize.
     */
    var recordBufferSize: Int
    /**
     * Number of 16-bit samples in each frame delivered to onRecordingAudioData.
     */
    var bufferSize: Int
    private var sampleRate: Int
    private var channelConfig: Int
    private var audioFormat: Int
    var thread: Thread? = null
    /**
     * Frame length in milliseconds, since it is divided by 1000 against the sample rate.
     */
    private var interval: Int

    constructor(
        audioSource: Int,
        sampleRate: Int,
        channelConfig: Int,
        audioFormat: Int,
        interval: Int,
        listener: Listener?
    ) {
        this.audioSource = audioSource
        this.sampleRate = sampleRate
        this.channelConfig = channelConfig
        this.audioFormat = audioFormat
        this.interval = interval
        this.listener = listener
        enableNoiseSuppressor = false
        enableAcousticEchoCanceler = false
        enableAutomaticGain = false
        // Example: 16000 Hz, 20 ms, PCM 16-bit, mono gives 16000*20/1000=320, *8=2560, *16=40960,
        // *1, /8 = 5120 bytes.
        recordBufferSize =
            this.sampleRate * this.interval / 1000 * 8 * (if (this.audioFormat == AudioFormat.ENCODING_PCM_16BIT) 16 else 8) * (if (this.channelConfig == AudioFormat.CHANNEL_IN_MONO) 1 else 2) / 8
        // Same example: 320*16*1/8 = 640 bytes, /2 = 320 shorts per frame.
        bufferSize =
            this.sampleRate * this.interval / 1000 * (if (this.audioFormat == AudioFormat.ENCODING_PCM_16BIT) 16 else 8) * (if (this.channelConfig == AudioFormat.CHANNEL_IN_MONO) 1 else 2) / 8 / 2
        val minBufferSize =
            AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat)
        // getMinBufferSize returns a negative error code for unsupported parameters, so this check
        // only ever raises the size.
        if (recordBufferSize < minBufferSize) recordBufferSize = minBufferSize
    }

    private fun createAudioRecord(
        audioSource: Int,
        sampleRate: Int,
        channelConfig: Int,
        audioFormat: Int,
        recorderBufferSize: Int
    ): AudioRecord? {
        // Each effect is attached through the record's audio session id, so it applies only to
        // this AudioRecord.
        val record =
            AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, recorderBufferSize)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (enableNoiseSuppressor) {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)
                    noiseSuppressor?.enabled = true
                }
            }
            if (enableAcousticEchoCanceler) {
                if (AcousticEchoCanceler.isAvailable()) {
                    acousticEchoCanceler = AcousticEchoCanceler.create(record.audioSessionId)
                    acousticEchoCanceler?.enabled = true
                }
            }
            if (enableAutomaticGain) {
                if (AutomaticGainControl.isAvailable()) {
                    automaticGainControl = AutomaticGainControl.create(record.audioSessionId)
                    automaticGainControl?.enabled = true
                }
            }
        }
        return record
    }

    /**
     * Once an interrupt is seen, thread is cleared, so later checks return false; the loop then
     * stops through pState instead.
     */
    private val isThreadInterrupted: Boolean
        private get() {
            if (thread == null) {
                return false
            }
            val isInterrupted = thread!!.isInterrupted
            if (isInterrupted) thread = null
            return isInterrupted
        }

    /**
     * Stops first if still recording, then releases the AudioRecord and each effect; pState is
     * left unchanged.
     */
    fun dispose() {
        if (pState == State.RECORDING) {
            stop()
        }
        if (audioRecord != null) {
            audioRecord!!.release()
            audioRecord = null
        }
        noiseSuppressor?.release()
        noiseSuppressor = null
        acousticEchoCanceler?.release()
        acousticEchoCanceler = null
        automaticGainControl?.release()
        automaticGainControl = null
        DebugLogger.i(LOG_TAG, "[Recording] dispose")
    }

    fun getState(): State {
        return pState
    }

    val isRecording: Boolean
        get() = pState == State.RECORDING

    /**
     * If this fails, pState stays as it was, so a later start() from INITIALIZING reports an error
     * instead of recording.
     */
    fun prepare() {
        try {
            audioRecord =
                createAudioRecord(
                    audioSource,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    recordBufferSize
                )
            // A null record also fails this comparison and lands in the catch.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("AudioRecord not initialized")
            DebugLogger.i(
                LOG_TAG,
                "[Recording] AudioRecord created - " + audioSource + "|" + sampleRate + "|" + channelConfig + "|" + audioFormat + "|" + recordBufferSize
            )
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onRecordingError("[Recording] prepare fail")
            return
        }
        pState = State.READY
        listener?.onRecordingReady()
        DebugLogger.i(LOG_TAG, "[Recording] prepare ready")
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        // Runs only when start() has already set RECORDING; a direct call in any other state
        // reports an error.
        if (pState == State.RECORDING && audioRecord != null) {
            val record = audioRecord!!
            record.startRecording()
            listener?.onRecordingStart()
            DebugLogger.i(LOG_TAG, "[Recording] run() - State = Recording")
            var nextFrameDelay: Long
            var currentTime: Long
            // Starting from 0 makes the first nextFrameDelay hugely negative, so the first frame
            // is read at once.
            var lastTime = 0L
            while (!isThreadInterrupted && pState == State.RECORDING) {
                currentTime = System.currentTimeMillis()
                // Nothing sleeps here: a positive delay only moves lastTime forward, and the
                // loop's pace comes from the reads that fill each frame.
                nextFrameDelay = interval - (currentTime - lastTime)
                DebugLogger.i(
                    LOG_TAG,
                    "[Recording] run() - nextFrameDelay - $interval|$nextFrameDelay"
                )
                if (nextFrameDelay > 0) {
                    currentTime += nextFrameDelay
                }
                lastTime = currentTime
                if (pState != State.RECORDING) break
                // A new array is allocated for each frame, so the listener may keep the one it
                // receives.
                val data = ShortArray(bufferSize)
                // Each read continues where the previous one ended; the loop ends once the buffer is full
                var readLength = 0
                while (readLength < bufferSize && pState == State.RECORDING) {
                    val count = record.read(data, readLength, bufferSize - readLength)
                    if (count < 0) {
                        // A read error ends the recording, as the class reports its problems.
                        listener?.onRecordingError("[Recording] read fail - $count")
                        pState = State.STOPPED
                        break
                    }
                    readLength += count
                }
                // After a read error, the frame is still delivered, with zeros past readLength,
                // before the outer loop exits.
                listener?.onRecordingAudioData(data)
            }
            // Reached whether stop(), an interrupt or a read error ended the loop, so
            // onRecordingStop follows each of them.
            pState = State.STOPPED
            listener?.onRecordingStop()
            thread = null
        } else {
            listener?.onRecordingError("[Recording] run() - fail with invalid state - $pState")
        }
    }

    /**
     * Only READY can start; calling it twice fails the second time because the first call set
     * RECORDING.
     */
    fun start() {
        if (pState == State.READY) {
            pState = State.RECORDING
            thread = Thread(this)
            thread?.start()
            DebugLogger.i(LOG_TAG, "[Recording] start")
        } else {
            listener?.onRecordingError("[Recording] attempt to call start() with invalid state - $pState")
        }
    }

    /**
     * Interrupts the thread, sets STOPPED and stops the microphone. The run loop sees this at its
     * next check and then sends onRecordingStop.
     */
    fun stop() {
        // The interrupt and the state change both end the run loop; audioRecord.stop() also ends
        // any blocked read.
        if (pState == State.RECORDING) {
            thread?.interrupt()
            pState = State.STOPPED
            audioRecord?.stop()
            DebugLogger.i(LOG_TAG, "[Recording] stop")
        } else {
            listener?.onRecordingError("[Recording] attempt to call stop() with invalid state - $pState")
        }
    }
}
