/*
 * Keeps a move-to-front list of recently picked emoticons: addRecent drops an earlier entry with
 * the same code, puts the new one first and trims the tail.
 */
package unnamed;

/** The "emoticonsrecent" set: the emoticons picked last, newest first, at most MAX_RECENT. */
public class ChatDataSet extends ChatDataSource {
    private static final long serialVersionUID = 1L;
    public static final int MAX_RECENT = 18;

    public ChatDataSet(String key) {
        // The recent set begins empty.
        super(key, new String[0]);
    }

    public synchronized void addRecent(Emoticon emoticon) {
        for (int i = 0; i < emoticons.size(); i++) {
            // Entries match by code, so picking an emoticon already listed moves it to the front
            // instead of listing it twice.
            if (emoticons.get(i).getCode().equals(emoticon.getCode())) {
                emoticons.remove(i);
                break;
            }
        }
        emoticons.add(0, emoticon);
        // With 18 entries, adding a new code makes 19, and the oldest one at the end is removed.
        while (emoticons.size() > MAX_RECENT) {
            emoticons.remove(emoticons.size() - 1);
        }
    }

    public synchronized Emoticon getRecent(int position) {
        return emoticons.get(position);
    }

    public synchronized int getRecentCount() {
        return emoticons.size();
    }
}
