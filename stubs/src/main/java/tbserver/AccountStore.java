// Part of the server replacement (see TBServer): the one place that holds the accounts, the
// tokens the server issued for them, and the groups. TBServer's arguments fill it, sign-up through
// create, and each login issues a new token.
package tbserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccountStore {
    public static class Account {
        public final int id;
        public final String name;
        public volatile String password;
        /** What the areas keep of the account: firstName, lastName, email, avatarUrl, phone, ... */
        public final Map<String, String> profile = new ConcurrentHashMap<>();
        final Set<String> tokens = ConcurrentHashMap.newKeySet();

        Account(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    private final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
    private final Map<Integer, List<Integer>> groups = new ConcurrentHashMap<>();

    public Account addUser(int id, String name, String password) {
        Account account = new Account(id, name, password);
        accounts.put(id, account);
        return account;
    }

    /** Creates an account under the next free id (1001 for the first). */
    public synchronized Account create(String name, String password) {
        int id = 1001;
        for (int taken : accounts.keySet()) id = Math.max(id, taken + 1);
        return addUser(id, name, password);
    }

    public Account get(int id) {
        return accounts.get(id);
    }

    /** The account with this user name (case ignored), or null. */
    public Account byName(String name) {
        for (Account account : accounts.values()) {
            if (account.name.equalsIgnoreCase(name == null ? "" : name)) return account;
        }
        return null;
    }

    /** The account with this e-mail in its profile (case ignored), or null. */
    public Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email != null && email.equalsIgnoreCase(account.profile.get("email"))) return account;
        }
        return null;
    }

    /** The account the server issued this token for, or null. */
    public Account byToken(String token) {
        for (Account account : accounts.values()) {
            if (account.tokens.contains(token)) return account;
        }
        return null;
    }

    public List<Account> all() {
        return new ArrayList<>(accounts.values());
    }

    /** Issues a new random token for the account and returns it. */
    public String newToken(int id) {
        String token = new java.math.BigInteger(80, new java.security.SecureRandom()).toString(36);
        issueToken(id, token);
        return token;
    }

    /** Records a token issued for the account; it is valid from then on. */
    public void issueToken(int id, String token) {
        accounts.get(id).tokens.add(token);
    }

    /** Whether the server issued this token for this account. */
    public boolean isTokenOf(int id, String token) {
        Account account = accounts.get(id);
        return account != null && account.tokens.contains(token);
    }

    /** Whether the server issued this token for any account. */
    public boolean isIssued(String token) {
        return byToken(token) != null;
    }

    public void addGroup(int id, List<Integer> members) {
        groups.put(id, new ArrayList<>(members));
    }

    /** The members of the group, or an empty list for a group that does not exist. */
    public List<Integer> members(int groupId) {
        return groups.getOrDefault(groupId, new ArrayList<>());
    }

    /**
     * Reads the arguments "--user id:name:password:token" and "--group id:member,member,...";
     * returns the other arguments in order.
     */
    public List<String> addFromArguments(String[] args) {
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--user") && i + 1 < args.length) {
                String[] f = args[++i].split(":", 4);
                addUser(Integer.parseInt(f[0]), f[1], f[2]);
                issueToken(Integer.parseInt(f[0]), f[3]);
            } else if (args[i].equals("--group") && i + 1 < args.length) {
                String[] f = args[++i].split(":", 2);
                List<Integer> members = new ArrayList<>();
                for (String member : f[1].split(",")) {
                    members.add(Integer.parseInt(member.trim()));
                }
                addGroup(Integer.parseInt(f[0]), members);
            } else {
                rest.add(args[i]);
            }
        }
        return rest;
    }
}
