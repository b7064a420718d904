package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emoticon sets the app offers, by set key, and the "emoticonsrecent" set of the last
 * picks. getEmoticonSets gives the sets a user picks from (the pager's pages, in order);
 * getEmoticonSetMap also holds the recent set.
 */
public class EmoticonStore {
    public static final String RECENT_KEY = "emoticonsrecent";
    public static final String DEFAULT_KEY = "default";
    private static final String[] DEFAULT_NAMES = {
        "smile", "grin", "laugh", "wink", "tongue", "cool", "love", "kiss", "blush", "surprised",
        "sad", "cry", "angry", "sleepy", "sick", "confused", "shy", "thumbsup", "thumbsdown",
        "clap", "heart", "broken", "star", "flower"
    };

    private final LinkedHashMap<String, ChatDataSource> sets =
        new LinkedHashMap<String, ChatDataSource>();
    private final LinkedHashMap<String, ChatDataSource> all =
        new LinkedHashMap<String, ChatDataSource>();

    public EmoticonStore() {
        sets.put(DEFAULT_KEY, new ChatDataSource(DEFAULT_KEY, DEFAULT_NAMES));
        all.put(RECENT_KEY, new ChatDataSet(RECENT_KEY));
        all.putAll(sets);
    }

    public LinkedHashMap<String, ChatDataSource> getEmoticonSets() {
        return sets;
    }

    public Map<String, ChatDataSource> getEmoticonSetMap() {
        return all;
    }
}
