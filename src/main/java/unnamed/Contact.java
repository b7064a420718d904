package unnamed;

/**
 * A person: the user's own name, the alias this account gave them, login name, avatar, the network
 * they came from (1 Facebook, 2 address book, 16 Renren) and whether they are a friend.
 */
public class Contact implements ChatTarget {

	private final int id;
	private String name;
	private String alias;
	private String username;
	private String avatarUrl;
	private String profileId;
	private int network;
	private boolean friend;
	private boolean registered;
	private boolean active = true;

	public Contact(int id, String name, String alias, String username, String avatarUrl, int network,
			boolean friend, boolean registered) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.username = username;
		this.avatarUrl = avatarUrl;
		this.network = network;
		this.friend = friend;
		this.registered = registered;
	}

	@Override
	public int getId() { return id; }

	/** The name as shown: the alias when set, else the user's own name. */
	public String getName() { return alias != null && alias.length() > 0 ? alias : getDisplayName(); }

	/** The user's own name (their "actual name"), or the login name if they have none. */
	public String getDisplayName() { return name != null && name.length() > 0 ? name : username; }

	public String getUsername() { return username; }
	public String getAvatarUrl() { return avatarUrl; }
	public String getProfileId() { return profileId; }
	public boolean isFriend() { return friend; }
	public boolean isRegistered() { return registered; }
	/** Online now, as the message connection last reported. */
	public boolean isActive() { return active; }
	/** Service (agent) accounts: their name cannot be changed, they are not friends to manage. */
	public boolean isAgent() { return AccountUtils.isServiceAccount(id); }

	public void setName(String name) { this.name = name; }
	public void setAlias(String alias) { this.alias = alias; }
	public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
	public void setProfileId(String profileId) { this.profileId = profileId; }
	public void setFriend(boolean friend) { this.friend = friend; }
}
