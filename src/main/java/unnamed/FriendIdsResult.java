package unnamed;

import java.util.ArrayList;

import org.json.JSONObject;

/** The server's answer to a mutual-friends question: success and the ids of those friends. */
public class FriendIdsResult {
    private final boolean success;
    private final String message;
    private final ArrayList<Integer> friendIds;

    /** Reads the answer envelope {success, message, friendIds[]}. */
    public FriendIdsResult(JSONObject json) {
        success = json.optBoolean("success");
        message = json.optString("message", null);
        friendIds = FriendSuggestion.toIdList(json.optJSONArray("friendIds"));
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Integer> getFriendIds() {
        return friendIds;
    }
}
