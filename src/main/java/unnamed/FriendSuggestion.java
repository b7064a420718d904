package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One "people you may know" entry of the server's friend suggestions. Serializable: the
 * add-friends screen keeps the list in a cache file; equal by user id, so a reloaded entry
 * is removed from the list like the one that was tapped.
 */
public class FriendSuggestion implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int tbId;
    private final String avatarUrl;
    private final String actualName;
    private final String username;
    private final ArrayList<Integer> mutualFriends;

    public FriendSuggestion(int tbId, String avatarUrl, String actualName, String username,
        ArrayList<Integer> mutualFriends) {
        this.tbId = tbId;
        this.avatarUrl = avatarUrl;
        this.actualName = actualName;
        this.username = username;
        this.mutualFriends = mutualFriends;
    }

    /** Reads {id, avatarUrl, actualName, username, mutualFriends[]} as the server sends it. */
    public static FriendSuggestion fromJson(JSONObject json) {
        return new FriendSuggestion(json.optInt("id"), json.optString("avatarUrl", null),
            json.optString("actualName", null), json.optString("username", null),
            toIdList(json.optJSONArray("mutualFriends")));
    }

    static ArrayList<Integer> toIdList(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.optInt(i));
        }
        return ids;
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

    public ArrayList<Integer> getMutualFriends() {
        return mutualFriends;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FriendSuggestion && ((FriendSuggestion) other).tbId == tbId;
    }

    @Override
    public int hashCode() {
        return tbId;
    }
}
