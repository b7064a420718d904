/*
 * Holds one recent conversation's peer id, group flag, unread and unplayed-voice counts and last
 * message, whose date orders entries newest first through compareTo. setLastMessage keeps the date
 * in step with the message, but a null message clears the message and keeps the previous date.
 */
package unnamed;

import java.util.Date;

/** One recent conversation: with whom, its last message and date, its unread and unplayed-voice counts. */
public class ContactEntry implements Comparable<ContactEntry> {

	private final int id;
	private final boolean group;
	private int unreadCount;
	private int audioCount;
	private Date date;
	private ChatConversation lastMessage;

	public ContactEntry(int id, boolean group) {
		this.id = id;
		this.group = group;
	}

	public int getId() { return id; }
	public boolean isGroup() { return group; }
	public int getUnreadCount() { return unreadCount; }
	public int getAudioCount() { return audioCount; }
	public Date getDate() { return date; }
	public ChatConversation getLastMessage() { return lastMessage; }

	public void setCounts(int unreadCount, int audioCount) {
		this.unreadCount = unreadCount;
		this.audioCount = audioCount;
	}

	public void setLastMessage(ChatConversation message) {
		this.lastMessage = message;
		this.date = message != null ? message.getDate() : date;
	}

	/** Newest first. */
	@Override
	public int compareTo(ContactEntry other) {
		// A null date counts as time 0, so an undated entry sorts after any entry dated later than
		// the epoch. For example, times 2000 and 1000 give -1, which puts the 2000 entry first.
		long mine = date != null ? date.getTime() : 0, theirs = other.date != null ? other.date.getTime() : 0;
		// Comparing the values instead of subtracting them keeps a long difference from being cut
		// down to an int.
		return mine > theirs ? -1 : mine < theirs ? 1 : 0;
	}
}
