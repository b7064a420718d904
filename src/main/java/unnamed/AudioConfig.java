package unnamed;

/** Codec settings of a voice message: the native app's voice is Opus at these values. */
public class AudioConfig {

    /** The values both apps record and play voice with (tb.audio.AudioConfig). */
    public static final AudioConfig DEFAULT = new AudioConfig(
        tb.audio.AudioConfig.INSTANCE.getRECORDER_SAMPLE_RATE(),
        tb.audio.AudioConfig.INSTANCE.getNUM_CHANNEL(),
        tb.audio.AudioConfig.INSTANCE.getOPUS_BITRATE(),
        tb.audio.AudioConfig.INSTANCE.getSTREAMING_VOICE_FRAME_INTERVAL());

    public final int sampleRate;
    public final int channels;
    public final int bitrate;
    public final float frameMs;

    public AudioConfig(int sampleRate, int channels, int bitrate, float frameMs) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitrate = bitrate;
        this.frameMs = frameMs;
    }
}
