package unnamed;

/** Voice recording constants: recordings are Opus frames in TBTCPVoicePackets, as both apps play them (tb.audio.AudioConfig). */
public class AudioConstants {

	public static final String RECORD_FORMAT = "opus";
	public static final int SAMPLE_RATE = 16000;
	public static final int FRAME_MS = 60;
	public static final int BITRATE = 11000;
}
