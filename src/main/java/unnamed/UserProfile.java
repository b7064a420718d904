package unnamed;

/**
 * The signed-in user's own profile, as the session keeps it: the basic fields the login and the
 * profile screens show, and the details (location, work, education, about-me, extra e-mails) that
 * the profile editor and the social import save.
 */
public class UserProfile {

	private String username;
	private String firstName;
	private String lastName;
	private String email;
	private String avatarUrl;
	private String profileId;
	private String location;
	private String email1;
	private String email2;
	private String company;
	private String position;
	private String education;
	private String aboutMe;

	public UserProfile(String username, String firstName, String lastName, String email, String avatarUrl) {
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.avatarUrl = avatarUrl;
	}

	public String getUsername() { return username; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getEmail() { return email; }
	public String getAvatarUrl() { return avatarUrl; }
	public String getProfileId() { return profileId; }
	public String getLocation() { return location; }
	public String getEmail1() { return email1; }
	public String getEmail2() { return email2; }
	public String getCompany() { return company; }
	public String getPosition() { return position; }
	public String getEducation() { return education; }
	public String getAboutMe() { return aboutMe; }

	/** First and last name joined by one space, or the one that is set. */
	public String getDisplayName() {
		if (lastName == null || lastName.length() == 0) return firstName;
		if (firstName == null || firstName.length() == 0) return lastName;
		return firstName + " " + lastName;
	}

	public synchronized void update(String firstName, String lastName, String email, String avatarUrl) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.avatarUrl = avatarUrl;
	}

	public synchronized void updateBasicInfo(String firstName, String lastName, String avatarUrl, String profileId) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.avatarUrl = avatarUrl;
		this.profileId = profileId;
	}

	public synchronized void updateDetails(String location, String email1, String email2, String company,
			String position, String education, String aboutMe) {
		this.location = location;
		this.email1 = email1;
		this.email2 = email2;
		this.company = company;
		this.position = position;
		this.education = education;
		this.aboutMe = aboutMe;
	}
}
