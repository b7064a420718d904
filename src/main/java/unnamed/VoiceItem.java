package unnamed;

/** A voice being recorded: where it is kept (its folder under Voices) and what it is recorded for. */
public class VoiceItem {

	/** What a voice is recorded for: a conversation (id = the contact or group) or a local item. */
	public static class Source {
		private final int id;

		public Source(int id) {
			this.id = id;
		}

		public int getId() { return id; }
	}

	private final String folderName;
	private final Source source;

	public VoiceItem(String folderName, Source source) {
		this.folderName = folderName;
		this.source = source;
	}

	/** The folder under Voices, e.g. "/P42"; starts with "/". */
	public String getFolderName() { return folderName; }
	public Source getSource() { return source; }
}
