package unnamed;

/** Voice recording constants: recordings are Opus frames in TBTCPVoicePackets. */
public class AudioConstants {

	public static final String RECORD_FORMAT = "opus";
	public static final int SAMPLE_RATE = 8000;
	public static final int FRAME_MS = 20;
	public static final int BITRATE = 12000;
}
