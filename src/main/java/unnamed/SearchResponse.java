package unnamed;

import org.json.JSONObject;

/** The server's answer to a user search by username or e-mail: the user found, or a message. */
public class SearchResponse extends ApiResult {
    private final int tbId;
    private final String avatarUrl;
    private final String actualName;
    private final String username;

    /** Reads the answer envelope {success, message, id, avatarUrl, actualName, username}. */
    public SearchResponse(JSONObject json) {
        super(json);
        tbId = json.optInt("id");
        avatarUrl = json.optString("avatarUrl", null);
        actualName = json.optString("actualName", null);
        username = json.optString("username", null);
    }

    public int getTbId() {
        return tbId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getActualName() {
        return actualName;
    }

    public String getUsername() {
        return username;
    }
}
