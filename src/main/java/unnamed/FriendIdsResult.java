package unnamed;

import java.util.ArrayList;

import org.json.JSONObject;

/** The server's answer to a mutual-friends question: success and the ids of those friends. */
public class FriendIdsResult extends ApiResult {
    private final ArrayList<Integer> friendIds;

    /** Reads the answer envelope {success, message, friendIds[]}. */
    public FriendIdsResult(JSONObject json) {
        super(json);
        friendIds = FriendSuggestion.toIdList(json.optJSONArray("friendIds"));
    }

    public ArrayList<Integer> getFriendIds() {
        return friendIds;
    }
}
