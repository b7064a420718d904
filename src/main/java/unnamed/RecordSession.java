/*
 * Holds one recording's details, set field by field through setters, and derives from them a file
 * key joining account id, session id and start time in milliseconds.
 */
package unnamed;

import java.util.Date;

/** One recording: whose, for what, when, and the file it is written to. */
public class RecordSession {

	private int accountId;
	private int sourceId;
	private boolean localSource;
	/**
	 * Part of getFileKey; two recordings of one account and session differ only by their start
	 * time.
	 */
	private int sessionId;
	private String name;
	/**
	 * When unset, getFileKey uses 0 as the time, e.g. "42_7_0".
	 */
	private Date date;
	private FileInfo.Kind kind;
	private FileInfo.Location location;
	private String path;

	public void setAccountId(int accountId) { this.accountId = accountId; }
	public int getAccountId() { return accountId; }
	public void setSourceId(int sourceId) { this.sourceId = sourceId; }
	public void setLocalSource(boolean localSource) { this.localSource = localSource; }
	public void setSessionId(int sessionId) { this.sessionId = sessionId; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setDate(Date date) { this.date = date; }
	public Date getDate() { return date; }
	public void setKind(FileInfo.Kind kind) { this.kind = kind; }
	public void setLocation(FileInfo.Location location) { this.location = location; }
	public FileInfo.Location getLocation() { return location; }
	public void setPath(String path) { this.path = path; }
	public String getPath() { return path; }

	/** The file's key: account, session and start time, e.g. "42_7_1700000000000". */
	public String getFileKey() { return accountId + "_" + sessionId + "_" + (date != null ? date.getTime() : 0); }
}
