// Part of the server replacement (see TBServer): the native app's HTTP operations of the app-wide
// parts: login, and the operations every screen relies on. The update the login reports
// comes from the setting --update VERSION:MESSAGE; its package is the file en/install/apk of the
// files folder, served at /en/install/apk as the download server served it.
package tbserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CoreApi {
    private final TBServer server;
    /** The latest app version and its message, reported at each login; null: none. */
    public volatile String latestVersion, updateMessage;
    /** Accounts the server closed, with the reason: their login answers status 1. */
    public final Map<Integer, String> closed = new ConcurrentHashMap<>();
    /** Accounts whose sessions the server ended: their next login answers error 104, once. */
    private final Set<Integer> sessionsEnded = ConcurrentHashMap.newKeySet();
    /** The service tokens an account submitted (primary, secondary) and the push ids registered, by account id. */
    public final Map<Integer, String> primaryTokens = new ConcurrentHashMap<>(), secondaryTokens = new ConcurrentHashMap<>(),
            pushIds = new ConcurrentHashMap<>();

    public CoreApi(TBServer server) {
        this.server = server;
        // login: username + password, or a Facebook or Renren token linked to an account (error 212
        // when none is). Answers the account, a new token for the API and the message connection,
        // and the profile's name and avatar; an unknown user name is error 100, a wrong password 200.
        server.op("login", fields -> {
            AccountStore.Account account;
            if (fields.containsKey("facebookToken") || fields.containsKey("renrenToken")) {
                String key = fields.containsKey("facebookToken") ? "facebookToken" : "renrenToken";
                account = null;
                for (AccountStore.Account each : server.accounts.all()) {
                    if (fields.get(key).equals(each.profile.get(key))) account = each;
                }
                if (account == null) return TBServer.fail(212, "This account is not linked yet.");
            } else {
                account = server.accounts.byName(fields.get("username"));
                if (account == null) return TBServer.fail(100, "No account has this user name.");
                if (!account.password.equals(fields.get("password"))) {
                    return TBServer.fail(200, "The user name or the password is wrong.");
                }
            }
            if (closed.containsKey(account.id)) {
                Map<String, Object> answer = TBServer.fail(0, closed.get(account.id));
                answer.put("status", 1);
                return answer;
            }
            if (sessionsEnded.remove(account.id)) {
                return TBServer.fail(104, "Your sessions were ended. Please log in again.");
            }
            String first = account.profile.getOrDefault("firstName", account.name);
            String last = account.profile.get("lastName");
            return TBServer.ok("accountId", account.id, "userId", String.valueOf(account.id),
                    "token", server.accounts.newToken(account.id), "loginName", account.name,
                    "accountName", account.name, "userName", account.name,
                    "profileName", last != null && !last.isEmpty() ? first + " " + last : first,
                    "avatarUrl", account.profile.get("avatarUrl"),
                    "serverDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                    "latestVersion", latestVersion, "updateMessage", updateMessage,
                    "newsImageUrl", news("news/banner.png"), "newsFeedUrl", news("news/index.html"));
        });

        // Service tokens and push ids. submitPrimaryToken / submitSecondaryToken: accountName, token.
        // registerPushId / unregisterPushId: userId (the account id, Base64 URL-safe), registrationId.
        server.op("submitPrimaryToken", fields -> keep(primaryTokens, server.accounts.byName(fields.get("accountName")), fields.get("token")));
        server.op("submitSecondaryToken", fields -> keep(secondaryTokens, server.accounts.byName(fields.get("accountName")), fields.get("token")));
        server.op("registerPushId", fields -> keep(pushIds, byEncodedId(fields.get("userId")), fields.get("registrationId")));
        server.op("unregisterPushId", fields -> {
            AccountStore.Account account = byEncodedId(fields.get("userId"));
            if (account == null) return TBServer.fail(100, "No such account.");
            pushIds.remove(account.id, fields.get("registrationId"));
            return TBServer.ok();
        });
    }

    private AccountStore.Account byEncodedId(String userId) {
        try {
            return server.accounts.get(Integer.parseInt(new String(Base64.getUrlDecoder().decode(userId), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> keep(Map<Integer, String> kept, AccountStore.Account account, String value) {
        if (account == null) return TBServer.fail(100, "No such account.");
        if (value == null || value.isEmpty()) return TBServer.fail(101, "Nothing to keep.");
        kept.put(account.id, value);
        return TBServer.ok();
    }

    /** Ends the account's sessions: its tokens stop being valid, and its next login is told so. */
    public void endSessions(int id) {
        server.accounts.get(id).tokens.clear();
        sessionsEnded.add(id);
    }

    /** The setting --update VERSION:MESSAGE. */
    public void setUpdate(String versionAndMessage) {
        int colon = versionAndMessage.indexOf(':');
        latestVersion = colon < 0 ? versionAndMessage : versionAndMessage.substring(0, colon);
        updateMessage = colon < 0 ? null : versionAndMessage.substring(colon + 1);
    }

    /** The home screen's news in the files folder (banner news/banner.png, page news/index.html), as the login names it; null: none. */
    private String news(String path) {
        java.io.File file = new java.io.File(server.filesDir, path);
        return file.isFile() ? server.fileUrl(path) + "?v=" + file.lastModified() : null;
    }
}
