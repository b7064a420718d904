// Part of the server replacement (see TBServer): the native app's HTTP operations of one area
// (friends, requests, suggestions, search, groups). Each is registered by name in the constructor.
// State, in memory: who is friends with whom (both ways) and how each found the other (network 2: the
// address book), the nicknames each account gives its friends, the requests waiting (type 0 a friend
// request, type 1 a notification: someone added this account by its phone number), the suggestions each
// account dismissed, the suggestions worked out, and the groups' names (their members are in AccountStore).
// The account a request is sent to hears the server's notice {"kind":"friendRequest"} on its message
// connection, and the one whose request is accepted {"kind":"friendAdded","id":n}; so are both sides of an
// address-book match.
package tbserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ContactApi {
    private final TBServer server;
    private final Map<Integer, Map<Integer, Integer>> friends = new HashMap<>();
    private final Map<Integer, Map<Integer, String>> aliases = new HashMap<>();
    /** Requests by receiver: sender id to type, oldest first. */
    private final Map<Integer, Map<Integer, Integer>> requests = new HashMap<>();
    private final Map<Integer, Set<Integer>> ignored = new HashMap<>();
    /** Suggestions worked out, by account; gone when a friendship near the account changes. */
    private final Map<Integer, List<Object>> suggestions = new HashMap<>();
    private final Set<Integer> computing = new HashSet<>();
    private final Map<Integer, String> groupNames = new HashMap<>();

    public ContactApi(TBServer server) {
        this.server = server;
        op("getFriends", (me, f) -> {
            List<Object> contacts = new ArrayList<>();
            for (Map.Entry<Integer, Integer> friend : map(friends, me.id).entrySet()) {
                Map<String, Object> contact = describe(server.accounts.get(friend.getKey()));
                if (map(aliases, me.id).containsKey(friend.getKey())) contact.put("alias", map(aliases, me.id).get(friend.getKey()));
                contact.put("network", friend.getValue());
                contacts.add(contact);
            }
            return TBServer.ok("contacts", contacts);
        });
        // The requests others sent this account (incoming) and those it sent (outgoing).
        op("getFriendRequests", (me, f) -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, Map<Integer, Integer>> to : requests.entrySet()) {
                for (Map.Entry<Integer, Integer> from : to.getValue().entrySet()) {
                    boolean incoming = to.getKey() == me.id;
                    if (incoming || from.getKey() == me.id) {
                        Map<String, Object> request = describe(server.accounts.get(incoming ? from.getKey() : to.getKey()));
                        request.put("type", from.getValue());
                        request.put("incoming", incoming);
                        list.add(request);
                    }
                }
            }
            return TBServer.ok("requests", list);
        });
        // By user name or e-mail a friend request (type 0); by phone number a notification (type 1).
        op("addFriend", (me, f) -> {
            AccountStore.Account to = f.containsKey("phone") ? byPhone(f.get("phone"), f.get("countryCode"))
                    : f.containsKey("email") ? server.accounts.byEmail(f.get("email")) : server.accounts.byName(f.get("username"));
            if (to == null) return TBServer.fail(404, "No user was found.");
            if (to.id == me.id) return TBServer.fail(409, "You can't add yourself.");
            if (map(friends, me.id).containsKey(to.id)) return TBServer.fail(409, "You are friends already.");
            map(requests, to.id).put(me.id, f.containsKey("phone") ? 1 : 0);
            server.notice(to.id, "{\"kind\":\"friendRequest\"}");
            return TBServer.ok();
        });
        op("acceptFriendRequest", (me, f) -> answer(me, id(f), 0, true));
        op("rejectFriendRequest", (me, f) -> answer(me, id(f), 0, false));
        op("acceptNotification", (me, f) -> answer(me, id(f), 1, true));
        op("rejectNotification", (me, f) -> answer(me, id(f), 1, false));
        // Acknowledges the notifications: they are dropped, no friends are made.
        op("confirmNotifications", (me, f) -> {
            map(requests, me.id).values().removeIf(type -> type == 1);
            return TBServer.ok();
        });
        op("removeFriend", (me, f) -> {
            int id = id(f);
            if (map(friends, me.id).remove(id) == null) return TBServer.fail(404, "This user is not your friend.");
            map(friends, id).remove(me.id);
            changed(me.id, id);
            return TBServer.ok();
        });
        // A blank alias clears it.
        op("setAlias", (me, f) -> {
            if (f.getOrDefault("alias", "").isEmpty()) map(aliases, me.id).remove(id(f));
            else map(aliases, me.id).put(id(f), f.get("alias"));
            return TBServer.ok();
        });
        op("getMutualFriends", (me, f) -> TBServer.ok("friendIds", mutual(me.id, id(f))));
        // Worked out in the background: until they are ready the answer is status 0 ("ask again").
        op("getFriendSuggestions", (me, f) -> {
            List<Object> ready = suggestions.get(me.id);
            if (ready != null) return TBServer.ok("status", 1, "suggestions", ready);
            if (computing.add(me.id)) {
                new Thread(() -> suggest(me.id), "suggestions " + me.id).start();
            }
            return TBServer.ok("status", 0);
        });
        op("ignoreSuggestion", (me, f) -> {
            set(ignored, me.id).add(id(f));
            suggestions.remove(me.id);
            return TBServer.ok();
        });
        op("searchUser", (me, f) -> {
            AccountStore.Account user = f.containsKey("email") ? server.accounts.byEmail(f.get("email")) : server.accounts.byName(f.get("username"));
            if (user == null) return TBServer.fail(404, "No user was found.");
            Map<String, Object> answer = TBServer.ok();
            answer.putAll(describe(user));
            answer.put("actualName", answer.get("name"));
            return answer;
        });
        // Message "true" when one of the numbers is a user's, else "false".
        op("lookupPhoneNumbers", (me, f) -> {
            for (String number : strings(f.get("numbers"))) {
                if (byPhone(number, f.get("countryCode")) != null) return TBServer.ok("message", "true");
            }
            return TBServer.ok("message", "false");
        });
        // Positional: the account's name, its Facebook and Renren keys, and its address book's numbers,
        // whose users become its friends (network 2).
        server.op("syncFriends", f -> {
            AccountStore.Account me = server.accounts.byName(f.get("arg1"));
            if (me == null) return TBServer.fail(401, "No account has this user name.");
            matchAddressBook(me, strings(f.get("arg4")));
            return TBServer.ok();
        });
        op("createGroup", (me, f) -> {
            int id = 2001;
            while (!server.accounts.members(id).isEmpty() || groupNames.containsKey(id)) id++;
            List<Integer> members = new ArrayList<>();
            members.add(me.id);
            for (String member : strings(f.get("members"))) {
                if (!members.contains(Integer.valueOf(member))) members.add(Integer.valueOf(member));
            }
            server.accounts.addGroup(id, members);
            groupNames.put(id, f.get("name"));
            return TBServer.ok("data", String.valueOf(id));
        });
        op("addGroupMembers", (me, f) -> {
            int id = Integer.parseInt(f.get("groupId"));
            List<Integer> members = new ArrayList<>(server.accounts.members(id));
            if (!members.contains(me.id)) return TBServer.fail(403, "You are not in this group.");
            for (String member : strings(f.get("members"))) {
                if (!members.contains(Integer.valueOf(member))) members.add(Integer.valueOf(member));
            }
            server.accounts.addGroup(id, members);
            return TBServer.ok();
        });
        op("leaveGroup", (me, f) -> {
            int id = Integer.parseInt(f.get("groupId"));
            List<Integer> members = new ArrayList<>(server.accounts.members(id));
            if (!members.remove(Integer.valueOf(me.id))) return TBServer.fail(403, "You are not in this group.");
            server.accounts.addGroup(id, members);
            return TBServer.ok();
        });
    }

    /** An operation of the account whose token the fields carry (any other token answers 401), one at a time. */
    private void op(String name, TBServer.AccountOp op) {
        server.op(name, TBServer.fail(401, "Please log in again."), (me, fields) -> {
            synchronized (this) {
                return op.answer(me, fields);
            }
        });
    }

    /** Makes the users of the address book's numbers and e-mails (not yet friends) friends of the account. */
    public synchronized void matchAddressBook(AccountStore.Account me, List<String> numbers) {
        for (String number : numbers) {
            AccountStore.Account user = number.contains("@") ? server.accounts.byEmail(number) : byPhone(number, null);
            if (user != null && user.id != me.id && !map(friends, me.id).containsKey(user.id)) {
                befriend(me.id, user.id, 2);
                server.notice(me.id, "{\"kind\":\"friendAdded\",\"id\":" + user.id + "}");
            }
        }
    }

    /** Answers the request the user sent this account, if it is of this type; accepting makes them friends. */
    private Object answer(AccountStore.Account me, int from, int type, boolean accept) {
        Integer sent = map(requests, me.id).get(from);
        if (sent == null || sent != type) return TBServer.fail(404, "This request is no longer there.");
        map(requests, me.id).remove(from);
        if (!accept) return TBServer.ok();
        map(requests, from).remove(me.id);
        befriend(me.id, from, 0);
        return TBServer.ok("contact", describe(server.accounts.get(from)));
    }

    private void befriend(int a, int b, int network) {
        map(friends, a).put(b, network);
        map(friends, b).putIfAbsent(a, 0);
        changed(a, b);
        server.notice(b, "{\"kind\":\"friendAdded\",\"id\":" + a + "}");
    }

    /** Friendships changed between a and b: the suggestions of both and of their friends are out of date. */
    private void changed(int a, int b) {
        for (int id : new int[] {a, b}) {
            suggestions.remove(id);
            for (int friend : map(friends, id).keySet()) suggestions.remove(friend);
        }
    }

    /** Friends of friends that are not the account's friends and that it did not dismiss, most mutual friends first. */
    private void suggest(int me) {
        synchronized (this) {
            Map<Integer, List<Integer>> found = new LinkedHashMap<>();
            for (int friend : map(friends, me).keySet()) {
                for (int other : map(friends, friend).keySet()) {
                    if (other != me && !map(friends, me).containsKey(other) && !set(ignored, me).contains(other)) {
                        found.computeIfAbsent(other, k -> new ArrayList<>()).add(friend);
                    }
                }
            }
            List<Map.Entry<Integer, List<Integer>>> ranked = new ArrayList<>(found.entrySet());
            ranked.sort((x, y) -> y.getValue().size() - x.getValue().size());
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, List<Integer>> entry : ranked) {
                Map<String, Object> suggestion = describe(server.accounts.get(entry.getKey()));
                suggestion.put("actualName", suggestion.get("name"));
                suggestion.put("mutualFriends", entry.getValue());
                list.add(suggestion);
            }
            suggestions.put(me, list);
            computing.remove(me);
        }
    }

    private List<Integer> mutual(int a, int b) {
        List<Integer> both = new ArrayList<>(new TreeSet<>(map(friends, a).keySet()));
        both.retainAll(map(friends, b).keySet());
        return both;
    }

    /** What the lists show of a user: id, name (the profile's, else the user name), username, avatar URL (left out, not null, when unknown: the app reads a null as "null"). */
    private Map<String, Object> describe(AccountStore.Account user) {
        String first = user.profile.get("firstName");
        String last = user.profile.get("lastName");
        String name = first == null || first.isEmpty() ? user.name : last == null || last.isEmpty() ? first : first + " " + last;
        Map<String, Object> described = new LinkedHashMap<>();
        described.put("id", user.id);
        described.put("name", name);
        described.put("actualName", name);
        described.put("username", user.name);
        if (user.profile.containsKey("avatarUrl")) described.put("avatarUrl", user.profile.get("avatarUrl"));
        return described;
    }

    /** The user whose profile phone is this number (one ending in the other), compared without country code, leading zeros and punctuation. */
    private AccountStore.Account byPhone(String number, String countryCode) {
        String wanted = national(number, countryCode);
        for (AccountStore.Account user : server.accounts.all()) {
            String phone = user.profile.get("phone");
            String own = national(phone, user.profile.get("countryCode"));
            if (wanted.length() >= 6 && own.length() >= 6 && (wanted.endsWith(own) || own.endsWith(wanted))) return user;
        }
        return null;
    }

    private static String national(String number, String countryCode) {
        String digits = number == null ? "" : number.replaceAll("[^0-9+]", "").replaceFirst("^(\\+|00)", "+");
        if (countryCode != null && digits.startsWith("+" + countryCode)) digits = digits.substring(countryCode.length() + 1);
        return digits.replaceFirst("^\\+", "").replaceFirst("^0+", "");
    }

    private static int id(Map<String, String> fields) {
        return Integer.parseInt(fields.get("id"));
    }

    /** The items of a JSON array of numbers or strings, as strings. */
    private static List<String> strings(String array) {
        List<String> items = new ArrayList<>();
        if (array == null) return items;
        java.util.regex.Matcher item = java.util.regex.Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+)").matcher(array);
        while (item.find()) items.add(item.group(1) != null ? item.group(1) : item.group(2));
        return items;
    }

    private static <V> Map<Integer, V> map(Map<Integer, Map<Integer, V>> maps, int id) {
        return maps.computeIfAbsent(id, k -> new LinkedHashMap<>());
    }

    private static Set<Integer> set(Map<Integer, Set<Integer>> sets, int id) {
        return sets.computeIfAbsent(id, k -> new HashSet<>());
    }
}
