package unnamed;

/** A voice recorded on this device for a local item, not for a conversation. */
public class LocalVoiceSource extends VoiceItem.Source {

	public LocalVoiceSource(int id) {
		super(id);
	}
}
