package unnamed;

/** The account a recording belongs to. */
public class Account {

	private final int id;

	public Account(int id) {
		this.id = id;
	}

	public int getId() { return id; }
}
