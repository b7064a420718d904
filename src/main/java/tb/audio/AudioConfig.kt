/*
 * Holds the fixed audio settings that recording, Opus coding, playback and the packet reader
 * share: mono 16-bit PCM from the microphone at 16000 Hz, 60 ms frames, and the header length of
 * each stored voice packet. It also maps an output channel mask to a channel count.
 */
package tb.audio

import android.media.AudioFormat
import android.media.MediaRecorder

object AudioConfig {
    val NUM_CHANNEL = 1
    val CHANNEL_IN_CONFIG = AudioFormat.CHANNEL_IN_MONO
    val CHANNEL_OUT_CONFIG = AudioFormat.CHANNEL_OUT_MONO
    /**
     * Bytes per 16-bit sample. The player also uses it as a multiplier when it sizes its decode
     * buffers.
     */
    val AUDIO_BYTE_PER_SAMPLE = 2
    val RECORDER_SAMPLE_RATE = 16000
    val STREAMING_VOICE_FRAME_INTERVAL = 60f
    /**
     * The interval is cut to Int before the multiply: 16000 × 60 / 1000 gives 960 samples per
     * frame.
     */
    val FRAME_SIZE = (RECORDER_SAMPLE_RATE * STREAMING_VOICE_FRAME_INTERVAL.toInt()) / 1000
    val OPUS_BITRATE = 11000
    val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    val AUDIO_SOURCE = MediaRecorder.AudioSource.MIC
    val TCP_VOICE_PACKET_HEADER_LENGTH = 17

    // Maps an output channel configuration to its number of channels
    fun channelPositionMask(channelOut: Int): Int {
        if (channelOut == AudioFormat.CHANNEL_OUT_MONO) {
            return 1
        } else if (channelOut == AudioFormat.CHANNEL_OUT_STEREO) {
            return 2
        } else if (channelOut == 0) {
            return 3
        } else if (channelOut == AudioFormat.CHANNEL_OUT_QUAD) {
            return 4
        } else if (channelOut == 0) {
            return 5
        } else if (channelOut == AudioFormat.CHANNEL_OUT_5POINT1) {
            return 6
        } else if (channelOut == 0) {
            return 7
        } else if (channelOut == AudioFormat.CHANNEL_OUT_7POINT1_SURROUND) {
            return 8
        }
        // Any value not listed above falls back to 1.
        return 1
    }
}
