/*
 * Encodes recorded PCM chunks with the given codec on one background thread and hands each encoded
 * frame, wrapped in a TBTCPVoicePacket, to the listener. Each enqueueEncodingTask call increments
 * taskNum and submits an AudioEncodingTask. That task splits its chunk into whole frames, stamps
 * each packet from the shared running sequence, then increments tasksDone. Once the owner sets
 * shouldFireAllEncoded, the task that brings tasksDone level with taskNum fires
 * onAllAudioDataEncoded.
 */
package com.allara.teamwork.library

import com.torvedor.talkbox.audio.codecs.OpusCodec
import com.allara.tbaudioplugin.DebugLogger
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import tb.audio.AudioConfig
import tb.audio.packet.TBTCPVoicePacket

class AudioEncoder(
    val codec: OpusCodec,
    val listener: Listener?
) {
    private val logTag = "AudioEncoder"
    /**
     * A single thread runs tasks one at a time in submission order, so sequence numbers rise
     * across chunks in recording order.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * taskNum and sequence both start at 1. Completion is reported when tasksDone, the tasks
     * finished, catches up with taskNum, the tasks enqueued.
     */
    var taskNum: Int = 1
    var sequence: Int = 1
    var tasksDone: Int = 1
    /**
     * Set by the owner after recording stops while chunks are still pending; while it is false no
     * completion event fires.
     */
    var shouldFireAllEncoded: Boolean = false

    class AudioEncodingTask(
        private val encoder: AudioEncoder,
        private val audioData: ShortArray
    ): Runnable {

        private fun encodeData(audioData: ShortArray): ArrayList<ByteArray> {
            val encodedBuffer = encoder.codec.newEncodedFrameBuffer()
            val frameSize: Int = encoder.codec.getFrameSize()
            val totalNumOfSamples: Int = audioData.size
            var i = 0
            val compressedAudioArray = ArrayList<ByteArray>()

            // Only whole frames are encoded; e.g. 2000 samples with frameSize 960 encode offsets 0
            // and 960, and the last 80 samples are not encoded.
            while (totalNumOfSamples - i >= frameSize) {
                val encodedAudioSize: Int = encoder.codec.encode(
                    encodedBuffer,
                    encodedBuffer.size,
                    audioData,
                    i,
                    frameSize
                )

                // A result of zero or less yields no packet, but the offset still advances.
                if (encodedAudioSize > 0) {
                    // encodedBuffer is reused for every frame, so each result is copied into its
                    // own array of exactly the encoded length.
                    val compressedAudio = ByteArray(encodedAudioSize)
                    System.arraycopy(encodedBuffer, 0, compressedAudio, 0, encodedAudioSize)
                    compressedAudioArray.add(compressedAudio)
                }
                i += frameSize
            }
            return compressedAudioArray
        }

        override fun run() {
            for (compressedAudio in encodeData(audioData)) {
                val audioPacket = TBTCPVoicePacket()
                audioPacket.sequence = encoder.sequence.toLong()
                audioPacket.timestamp = Date().time
                audioPacket.span = AudioConfig.FRAME_SIZE.toLong()
                audioPacket.payloadSize = compressedAudio.size.toLong()
                audioPacket.data = compressedAudio
                encoder.sequence++

                encoder.listener?.onAudioDataEncoded(audioPacket)
            }
            encoder.tasksDone++

            // Once recording has stopped, report completion when the finished tasks catch up with the task count
            if (encoder.shouldFireAllEncoded && encoder.tasksDone == encoder.taskNum) {
                encoder.listener?.onAllAudioDataEncoded()
            }
        }
    }

    fun enqueueEncodingTask(audioData: ShortArray) {
        // After release, chunks are logged and discarded without touching taskNum.
        if (executorService.isShutdown) {
            DebugLogger.w(logTag, "enqueueEncodingTask abort: executorService already shutdown")
            return
        }
        taskNum++
        executorService.submit(AudioEncodingTask(this, audioData))
    }

    fun release() {
        executorService.shutdown()
    }


    interface Listener {
        fun onAudioDataEncoded(tbTcpVoicePacket: TBTCPVoicePacket)
        fun onAllAudioDataEncoded()
    }
}
