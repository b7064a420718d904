package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's friend suggestions: status 0 means it is still computing them (the screen asks
 * again later); any other status is final, with the list or none.
 */
public class SuggestionsResponse extends ApiResult {
    private final ArrayList<FriendSuggestion> suggestions;

    /** Reads the answer envelope {success, message, status, suggestions[]}. */
    public SuggestionsResponse(JSONObject json) {
        super(json);
        JSONArray items = json.optJSONArray("suggestions");
        if (items == null || items.length() == 0) {
            suggestions = null;
        }
        else {
            suggestions = new ArrayList<FriendSuggestion>();
            for (int i = 0; i < items.length(); i++) {
                suggestions.add(FriendSuggestion.fromJson(items.optJSONObject(i)));
            }
        }
    }

    public ArrayList<FriendSuggestion> getSuggestions() {
        return suggestions;
    }
}
