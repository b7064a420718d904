// Part of the server replacement (see TBServer): the native app's HTTP operations of one area
// (issue 12: image and voice files, service chats). Each is registered by name in the constructor.
package tbserver;

public class ChatApi {
    private final TBServer server;

    public ChatApi(TBServer server) {
        this.server = server;
        // Service chats (12a). getPageUrl: the page of a service account (an id below 100) that has no
        // sign-in screen, written to the files folder on first request; its URL is the answer's message.
        server.op("getPageUrl", fields -> {
            AccountStore.Account service = server.accounts.get(Integer.parseInt(fields.get("tbId")));
            if (service == null || service.id >= 100) return TBServer.fail(404, "No such service.");
            java.io.File page = new java.io.File(server.filesDir, "services/" + service.id + ".html");
            if (!page.exists()) {
                page.getParentFile().mkdirs();
                java.nio.file.Files.write(page.toPath(), ("<html><body><h1>" + service.name + "</h1></body></html>").getBytes("UTF-8"));
            }
            return TBServer.ok("message", server.fileUrl("services/" + service.id + ".html"));
        });
        // twitterLogin / weiboLogin: links the account to the service's token and keeps the tweet text.
        server.op("twitterLogin", fields -> link(fields, "twitterToken", fields.get("oauthToken"), "twitterSecret",
                fields.get("oauthSecret"), "tweet", fields.get("tweet")));
        server.op("weiboLogin", fields -> link(fields, "weiboUid", fields.get("uid"), "weiboScreenName", fields.get("screenName")));
    }

    private Object link(java.util.Map<String, String> fields, String... keyValues) {
        AccountStore.Account account = server.accounts.byToken(fields.get("token"));
        if (account == null) return TBServer.fail(100, "Please log in again.");
        if (keyValues[1] == null || keyValues[1].isEmpty()) return TBServer.fail(400, "The service gave no token.");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) account.profile.put(keyValues[i], keyValues[i + 1]);
        }
        return TBServer.ok();
    }
}
