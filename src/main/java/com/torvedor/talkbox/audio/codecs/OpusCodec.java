package com.torvedor.talkbox.audio.codecs;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus encoder and decoder for one voice stream: mono or stereo PCM 16-bit frames of a fixed
 * length in, Opus frames out, and back. openCodec must succeed before encode or decode.
 */
public class OpusCodec {
    private OpusEncoder encoder;
    private OpusDecoder decoder;
    private int channels = 1;
    private int frameSize;
    private int maxEncodedBytes;

    /**
     * @param frameMs         length of one frame; sampleRate * frameMs / 1000 samples a channel
     * @param maxEncodedBytes size of the buffer one encoded frame may take
     * @param vbr             variable bitrate
     * @param fec             in-band forward error correction
     * @param dtx             discontinuous transmission: silence takes almost no bytes
     */
    public boolean openCodec(int sampleRate, int channels, int bitrate, float frameMs, int maxEncodedBytes,
                             boolean vbr, boolean fec, boolean dtx) {
        try {
            encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(bitrate);
            encoder.setUseVBR(vbr);
            encoder.setUseInbandFEC(fec);
            encoder.setUseDTX(dtx);
            decoder = new OpusDecoder(sampleRate, channels);
        } catch (OpusException | IllegalArgumentException e) {
            encoder = null;
            decoder = null;
            return false;
        }
        this.channels = channels;
        this.frameSize = (int) (sampleRate * frameMs / 1000);
        this.maxEncodedBytes = maxEncodedBytes;
        return true;
    }

    /** Samples a channel in one frame. */
    public int getFrameSize() {
        return frameSize;
    }

    public byte[] newEncodedFrameBuffer() {
        return new byte[maxEncodedBytes];
    }

    public short[] newPcmFrameBuffer() {
        return new short[frameSize * channels];
    }

    /** Encodes frameSize samples a channel from pcm[offset]; returns the bytes written to out, or -1. */
    public int encode(byte[] out, int outCapacity, short[] pcm, int offset, int frameSize) {
        if (encoder == null) {
            return -1;
        }
        try {
            return encoder.encode(pcm, offset, frameSize, out, 0, Math.min(outCapacity, out.length));
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }

    /** Decodes one Opus frame into pcmOut; returns the samples a channel written, or -1. */
    public int decode(short[] pcmOut, int frameSize, byte[] data, int dataLength, boolean fec) {
        if (decoder == null) {
            return -1;
        }
        try {
            return decoder.decode(data, 0, dataLength, pcmOut, 0, frameSize, fec);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }
}
