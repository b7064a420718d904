// Part of the server replacement (see TBServer): the native app's HTTP operations of the app-wide
// parts (issue 9): login, and the operations every screen relies on.
package tbserver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CoreApi {
    private final TBServer server;

    public CoreApi(TBServer server) {
        this.server = server;
        // login: username + password, or a Facebook or Renren token linked to an account (error 212
        // when none is). Answers the account, a new token for the API and the message connection,
        // and the profile's name and avatar.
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
            String first = account.profile.getOrDefault("firstName", account.name);
            String last = account.profile.get("lastName");
            return TBServer.ok("accountId", account.id, "userId", String.valueOf(account.id),
                    "token", server.accounts.newToken(account.id), "loginName", account.name,
                    "accountName", account.name, "userName", account.name,
                    "profileName", last != null && !last.isEmpty() ? first + " " + last : first,
                    "avatarUrl", account.profile.get("avatarUrl"),
                    "serverDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        });
    }
}
