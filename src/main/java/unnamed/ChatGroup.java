package unnamed;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A group chat: its members, those invited and not yet joined, and those who left. */
public class ChatGroup implements ChatTarget {

	/** The name a group has until someone names it. */
	public static final String UNNAMED = "_?Talkbox?_Group_Default_Name__";

	private final Session session;
	private final int id;
	private String name;
	private final List<Contact> members = new CopyOnWriteArrayList<Contact>();
	private final List<Contact> pendingMembers = new CopyOnWriteArrayList<Contact>();
	private final List<Contact> removedMembers = new CopyOnWriteArrayList<Contact>();
	private final CopyOnWriteArrayList<MemberChangeListener> listeners = new CopyOnWriteArrayList<MemberChangeListener>();

	public ChatGroup(Session session, int id, String name) {
		this.session = session;
		this.id = id;
		this.name = name;
	}

	@Override
	public int getId() { return id; }

	/** The group's name, or UNNAMED. */
	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	/** The name shown for an unnamed group: its members' names, joined by ", ". */
	public String getDefaultName() {
		StringBuilder names = new StringBuilder();
		for (Contact member : members) {
			if (names.length() > 0) names.append(", ");
			names.append(member.getName());
		}
		return names.toString();
	}

	public List<Contact> getMembers() { return members; }
	public List<Contact> getPendingMembers() { return pendingMembers; }
	public List<Contact> getRemovedMembers() { return removedMembers; }
	public int getMemberCount() { return members.size(); }

	public Contact getMember(int userId) {
		for (Contact member : members) {
			if (member.getId() == userId) return member;
		}
		return null;
	}

	public void addMemberListener(MemberChangeListener listener) { listeners.addIfAbsent(listener); }

	public void removeMemberListener(MemberChangeListener listener) { listeners.remove(listener); }

	/** Records a member who joined and tells the listeners. */
	public void memberAdded(Contact member) {
		if (getMember(member.getId()) != null) return;
		members.add(member);
		pendingMembers.remove(member);
		removedMembers.remove(member);
		for (MemberChangeListener listener : listeners) listener.onMemberAdded(member);
	}

	/** Records a member who left and tells the listeners. */
	public void memberRemoved(Contact member) {
		Contact known = getMember(member.getId());
		if (known == null) return;
		members.remove(known);
		removedMembers.add(known);
		for (MemberChangeListener listener : listeners) listener.onMemberRemoved(known);
	}

	/**
	 * Adds users to the group (blocking): the server's "addGroupMembers" takes them in at once, so
	 * they join here and announce tells every member.
	 */
	public ApiResult addMembers(Integer[] userIds) {
		JSONArray ids = new JSONArray();
		for (Integer userId : userIds) ids.put(userId);
		ApiResult result = ApiClient.call("addGroupMembers", "token", session.getToken(),
				"groupId", String.valueOf(id), "members", ids.toString());
		if (result.isSuccess()) {
			for (Integer userId : userIds) {
				Contact contact = session.getContactManager().getContact(userId);
				if (contact != null && getMember(userId) == null && !pendingMembers.contains(contact)) {
					pendingMembers.add(contact);
				}
			}
			announce(userIds);
		}
		return result;
	}

	/**
	 * The server took these users in: they and this account join here, and every member, the new ones
	 * included, is told the whole member list (ids and user names) and the group's name (the group notice "joined").
	 */
	void announce(Integer[] userIds) {
		memberAdded(Session.MessageRouter.contactOf(session, session.getUserId()));
		for (Integer userId : userIds) memberAdded(Session.MessageRouter.contactOf(session, userId));
		JSONArray ids = new JSONArray(), names = new JSONArray();
		for (Contact member : members) {
			ids.put(member.getId());
			names.put(member.getUsername());
		}
		session.getConnectionManager().sendNotice(id, true, "{\"kind\":\"joined\",\"ids\":" + ids + ",\"names\":" + names
				+ ",\"name\":" + org.json.JSONObject.quote(name) + "}");
	}
}
