package unnamed;

/** Where a media file is stored and what it holds. */
public class FileInfo {

	public enum Location { SDCARD, INTERNAL }

	public enum Kind { VOICE, IMAGE, VIDEO }
}
