// Part of the server replacement (see TBServer): the native app's HTTP operations of one area
// (sign-up, profile, settings, verification, social links, theme store). Each is registered by name in the constructor.
//
// Sign-up's field rules, with the error codes the sign-up screens colour by: 201 no user name, 202 a user
// name other than 3-20 letters, digits, '.' or '_', 203 a user name taken; 204 no full name, 205 a full name
// over 50 characters; 206 no password, 207 a password under 6 characters; 208 no e-mail, 209 an e-mail
// without "@" and a dotted host, 210 an e-mail another account has. An unknown token answers 104.
// Phone verification: requestVerification answers a one-time key; completeVerification takes the hex
// SHA-1 of "token:key:countryCode:zip:phone" (the app's AppGlobals.buildPassword). A verified number is kept
// in the profile as "phone" with its dialling code as "zipCode" and "countryCode" (ContactApi matches by them). confirmVerification
// sends the number a five-digit code (this stand-in prints it and keeps it in `codes`), which
// verifyCode takes; a number another account has verified answers status 119.
// The theme store lives under /store/ (the app's store host is the server setting's host + "/store"):
// its packages are the files "<id>_<version>.apk" (icon "<id>.png") of the folder filesDir/themes.
package tbserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountApi {
    private final TBServer server;
    private final SecureRandom random = new SecureRandom();
    /** The verification under way per account: {key or code, zip, phone}. */
    private final Map<Integer, String[]> keys = new ConcurrentHashMap<>();
    /** The five-digit code confirmVerification sent per account, as the SMS would carry it. */
    public final Map<Integer, String> codes = new ConcurrentHashMap<>();

    public AccountApi(TBServer server) {
        this.server = server;
        server.op("checkUsername", f -> {
            Object[] error = check(f, false);
            return error != null && (int) error[0] <= 203 ? TBServer.fail((int) error[0], (String) error[1]) : TBServer.ok();
        });
        // signUp: a new account; a Facebook or Renren token given is linked to it, so login takes it.
        server.op("signUp", f -> {
            Object[] error = check(f, true);
            if (error != null) return TBServer.fail((int) error[0], (String) error[1]);
            AccountStore.Account account = server.accounts.create(f.get("username"), f.get("password"));
            for (String key : new String[] {"firstName", "lastName", "email", "facebookToken", "renrenToken"}) {
                if (f.get(key) != null) account.profile.put(key, f.get(key));
            }
            return profile(account, "token", server.accounts.newToken(account.id));
        });
        // updateProfile: a null field keeps its value; a photo (Base64 JPEG) becomes the avatar; a new
        // password needs the current one.
        op("updateProfile", (account, f) -> {
            if (f.get("newPassword") != null) {
                if (!account.password.equals(f.get("oldPassword"))) return TBServer.fail(200, "The current password is wrong.");
                account.password = f.get("newPassword");
            }
            for (String key : new String[] {"firstName", "lastName", "email", "location", "company", "position",
                    "education", "aboutMe", "email1", "email2"}) {
                if (f.get(key) != null) account.profile.put(key, f.get(key));
            }
            if (f.get("photo") != null && !f.get("photo").isEmpty()) {
                account.profile.put("avatarUrl", server.keep("avatars/" + account.id + "-" + System.currentTimeMillis() + ".jpg",
                        Base64.getMimeDecoder().decode(f.get("photo").replace('-', '+').replace('_', '/'))));
            }
            return profile(account);
        });
        op("getProfile", (me, f) -> {
            AccountStore.Account account = server.accounts.get(Integer.parseInt(f.get("id")));
            return account != null ? profile(account) : TBServer.fail(100, "No such user.");
        });
        op("changePassword", (account, f) -> {
            if (!account.password.equals(f.get("oldPassword"))) return TBServer.fail(200, "The current password is wrong.");
            account.password = f.get("newPassword");
            return TBServer.ok();
        });
        link("linkFacebook", "facebookToken", true);
        link("linkRenren", "renrenToken", true);
        link("unlinkFacebook", "facebookToken", false);
        link("unlinkRenren", "renrenToken", false);
        // uploadContacts: the address book's users become the account's friends (ContactApi's matching).
        op("uploadContacts", (account, f) -> {
            List<String> book = new ArrayList<>();
            for (String entry : f.getOrDefault("addressBook", "[]").replaceAll("^\\[|\\]$", "").split(",")) {
                if (!entry.isBlank()) book.add(entry.trim().replaceAll("^\"|\"$", ""));
            }
            server.contactApi.matchAddressBook(account, book);
            return TBServer.ok();
        });
        op("requestVerification", (account, f) -> {
            if (takenElsewhere(account, f)) return TBServer.fail(119, "This number is verified for another account.", "status", 119);
            String key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            keys.put(account.id, new String[] {key, f.get("zipCode"), f.get("phone")});
            return TBServer.ok("message", key);
        });
        op("completeVerification", (account, f) -> {
            String[] pending = keys.remove(account.id);
            // The app's country code is the login answer's, which gives none: 0.
            String countryCode = "0";
            if (pending == null || !sha1(f.get("token") + ":" + pending[0] + ":" + countryCode + ":" + pending[1] + ":"
                    + pending[2]).equals(f.get("password"))) {
                return TBServer.fail(118, "The verification failed.");
            }
            return verified(account, pending);
        });
        op("confirmVerification", (account, f) -> {
            if (takenElsewhere(account, f)) return TBServer.fail(119, "This number is verified for another account.", "status", 119);
            String code = String.format("%05d", random.nextInt(100000));
            codes.put(account.id, code);
            keys.put(account.id, new String[] {code, f.get("zipCode"), f.get("phone")});
            System.out.println("TBServer: SMS to +" + f.get("zipCode") + " " + f.get("phone") + ": TalkBox activation code : " + code);
            return TBServer.ok();
        });
        op("verifyCode", (account, f) -> {
            String[] pending = keys.get(account.id);
            if (pending == null || !pending[0].equals(f.get("code"))) return TBServer.fail(118, "The code is wrong.");
            keys.remove(account.id);
            codes.remove(account.id);
            return verified(account, pending);
        });
        // unlink: the server forgets this device (its token); logout: and every other token of the account.
        server.op("unlink", f -> {
            AccountStore.Account account = server.accounts.get(Integer.parseInt(f.getOrDefault("userId", "0")));
            if (account == null || !account.tokens.remove(f.get("token"))) return invalid();
            return TBServer.ok();
        });
        server.op("logout", f -> {
            AccountStore.Account account = server.accounts.get(Integer.parseInt(f.getOrDefault("userId", "0")));
            if (account == null) return TBServer.fail(100, "No such user.");
            account.tokens.clear();
            return TBServer.ok();
        });
        op("updateBroadcastSettings", (account, f) -> save(account, "broadcastPush", f.get("push"), "broadcastMessage", f.get("message")));
        op("updateTextPreview", (account, f) -> save(account, "textPreview", f.get("preview")));
        server.context("/store/", this::store);
    }

    /** The first rule of the sign-up form the fields break, as {code, message}; null when none. */
    Object[] check(Map<String, String> f, boolean all) {
        String name = f.getOrDefault("username", ""), password = f.getOrDefault("password", "");
        String fullName = f.getOrDefault("firstName", ""), email = f.getOrDefault("email", "");
        Object[][] rules = {
            {name.isEmpty(), 201, "Enter a user name."},
            {!name.matches("[A-Za-z0-9._]{3,20}"), 202, "A user name has 3 to 20 letters, digits, '.' or '_'."},
            {server.accounts.byName(name) != null, 203, "This user name is taken."},
            {all && fullName.isEmpty(), 204, "Enter your name."},
            {all && fullName.length() > 50, 205, "A name has at most 50 characters."},
            {all && password.isEmpty(), 206, "Enter a password."},
            {all && password.length() < 6, 207, "A password has at least 6 characters."},
            {all && email.isEmpty(), 208, "Enter an e-mail address."},
            {all && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 209, "This e-mail address is not valid."},
            {all && server.accounts.byEmail(email) != null, 210, "This e-mail address belongs to another account."},
        };
        for (Object[] rule : rules) {
            if ((Boolean) rule[0]) return new Object[] {rule[1], rule[2]};
        }
        return null;
    }

    private static Map<String, Object> invalid() {
        return TBServer.fail(104, "The session is no longer valid. Please log in again.");
    }

    /** An operation of the account whose token the fields carry; any other token answers 104. */
    private void op(String name, TBServer.AccountOp op) {
        server.op(name, invalid(), op);
    }

    /** The account's profile, as the sign-up and profile screens read it. */
    private static Map<String, Object> profile(AccountStore.Account account, Object... more) {
        Map<String, Object> answer = TBServer.ok(more);
        answer.put("userId", account.id);
        answer.put("profileId", String.valueOf(account.id));
        answer.put("username", account.name);
        answer.put("displayName", (account.profile.getOrDefault("firstName", account.name) + " "
                + account.profile.getOrDefault("lastName", "")).trim());
        answer.put("imageUrl", account.profile.get("avatarUrl"));
        for (String key : new String[] {"firstName", "lastName", "email", "avatarUrl", "location", "company", "position",
                "education", "aboutMe", "email1", "email2"}) {
            // Left out when unset: the app's JSON reads a null as the text "null".
            if (account.profile.containsKey(key)) answer.put(key, account.profile.get(key));
        }
        return answer;
    }

    /** Links (keeps the token of) or unlinks a social network in the account's profile. */
    private void link(String op, String key, boolean linking) {
        op(op, (account, f) -> {
            if (linking) account.profile.put(key, f.getOrDefault(key, ""));
            else account.profile.remove(key);
            return TBServer.ok();
        });
    }

    private static Object save(AccountStore.Account account, String... keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) account.profile.put(keyValues[i], String.valueOf(keyValues[i + 1]));
        return TBServer.ok();
    }

    private boolean takenElsewhere(AccountStore.Account account, Map<String, String> f) {
        for (AccountStore.Account other : server.accounts.all()) {
            if (other.id != account.id && f.getOrDefault("phone", "").equals(other.profile.get("phone"))
                    && f.getOrDefault("zipCode", "").equals(other.profile.get("zipCode"))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> verified(AccountStore.Account account, String[] pending) {
        account.profile.put("zipCode", pending[1]);
        account.profile.put("countryCode", pending[1]);
        account.profile.put("phone", pending[2]);
        return TBServer.ok();
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    // ---- the theme store ----

    /** The packages of the store's folder: id -> version (the highest file of the id). */
    private Map<String, String> packages() {
        Map<String, String> versions = new LinkedHashMap<>();
        File[] files = new File(server.filesDir, "themes").listFiles();
        for (File file : files != null ? files : new File[0]) {
            String[] parts = file.getName().replace(".apk", "").split("_", 2);
            if (file.getName().endsWith(".apk") && parts.length == 2
                    && parts[1].compareTo(versions.getOrDefault(parts[0], "")) > 0) {
                versions.put(parts[0], parts[1]);
            }
        }
        return versions;
    }

    /**
     * POST /store/<locale>/themestore/android/: the store page, a link per package (download, or update
     * when the app has an older version). POST .../themeversions/: each asked id's version.
     * GET .../downloadtheme|updatetheme/android/<id>/<userId>: the package. GET .../themeicon/<id>: a
     * redirect to its icon. GET .../viewtheme/android/<id>: its page.
     */
    private void store(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = TBServer.form(exchange);
        String[] path = exchange.getRequestURI().getPath().split("/");
        String page = path.length > 3 ? path[3] : "";
        String last = path[path.length - 1];
        Map<String, String> packages = packages();
        String store = server.apiDomain() + "store/";
        if (page.equals("themestore")) {
            StringBuilder html = new StringBuilder("<html><body><h1>Themes</h1><ul>");
            List<String> ids = form.getOrDefault("downloadedThemeIds[]", new ArrayList<>());
            List<String> have = form.getOrDefault("downloadedThemeVersions[]", new ArrayList<>());
            for (Map.Entry<String, String> theme : packages.entrySet()) {
                int i = ids.indexOf(theme.getKey());
                boolean update = i >= 0 && i < have.size() && have.get(i).compareTo(theme.getValue()) < 0;
                if (i >= 0 && !update) {
                    html.append("<li>Theme ").append(theme.getKey()).append(" (installed)</li>");
                } else {
                    html.append("<li><a href=\"").append(store).append(update ? "updateTheme/" : "downloadTheme/")
                            .append(theme.getKey()).append("\">Theme ").append(theme.getKey()).append(" ")
                            .append(theme.getValue()).append("</a></li>");
                }
            }
            TBServer.send(exchange, 200, "text/html; charset=UTF-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (page.equals("themeversions")) {
            StringBuilder xml = new StringBuilder("<themes>");
            for (String id : form.getOrDefault("themeIds[]", new ArrayList<>())) {
                if (packages.containsKey(id)) xml.append("<version>").append(packages.get(id)).append("</version>");
            }
            TBServer.send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</themes>").toString().getBytes(StandardCharsets.UTF_8));
        } else if ((page.equals("downloadtheme") || page.equals("updatetheme")) && path.length > 6
                && packages.containsKey(path[5]) && server.accounts.get(Integer.parseInt(last)) != null) {
            File apk = new File(server.filesDir, "themes/" + path[5] + "_" + packages.get(path[5]) + ".apk");
            TBServer.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        } else if (page.equals("themeicon") && new File(server.filesDir, "themes/" + last + ".png").isFile()) {
            exchange.getResponseHeaders().set("Location", server.fileUrl("themes/" + last + ".png"));
            TBServer.send(exchange, 302, "text/plain", new byte[0]);
        } else if (page.equals("viewtheme") && packages.containsKey(last)) {
            TBServer.send(exchange, 200, "text/html; charset=UTF-8", ("<html><body><h1>Theme " + last + "</h1><a href=\"" + store
                    + "downloadTheme/" + last + "\">Download " + packages.get(last) + "</a></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            TBServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
