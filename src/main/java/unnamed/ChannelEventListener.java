package unnamed;

/** Hears the server's channel messages, welcome messages and locale pages. */
public interface ChannelEventListener {

	default void onChannelMessage(String channelId, int messageId) { }
	default void onWelcomeMessage(String channelId, int messageId) { }
	default void onLocalePage(String pageId) { }
}
