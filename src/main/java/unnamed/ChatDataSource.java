package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One emoticon set, in index order. */
public class ChatDataSource implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final String key;
    protected final List<Emoticon> emoticons = new ArrayList<Emoticon>();

    public ChatDataSource(String key, String[] names) {
        this.key = key;
        for (int i = 0; i < names.length; i++) {
            emoticons.add(new Emoticon(key, i, names[i]));
        }
    }

    public String getKey() {
        return key;
    }

    /** The emoticon at index, or null when the set has none there. */
    public Emoticon getEmoticon(int index) {
        return index >= 0 && index < emoticons.size() ? emoticons.get(index) : null;
    }

    public Emoticon get(int position) {
        return emoticons.get(position);
    }

    public int size() {
        return emoticons.size();
    }
}
