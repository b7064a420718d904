// Part of the server replacement (see TBServer): the native app's HTTP operations of one area
// (issue 12: image and voice files, service chats). Each is registered by name in the constructor.
package tbserver;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatApi {
    private final TBServer server;
    private final AtomicInteger nextImage = new AtomicInteger(1);

    public ChatApi(TBServer server) {
        this.server = server;
        // Images (issue 12, helper 12b). uploadImage: token, image (Base64 JPEG); kept as
        // images/<n>.jpg in the files folder, whose URL (GET /files/) the answer gives, and the chat
        // message carries to the receiver. The app shows the full image as the preview too.
        server.op("uploadImage", fields -> {
            AccountStore.Account me = server.accounts.byToken(fields.get("token"));
            if (me == null) return TBServer.fail(401, "Please log in again.");
            byte[] jpeg = Base64.getDecoder().decode(fields.getOrDefault("image", ""));
            if (jpeg.length == 0) return TBServer.fail(400, "No image was sent.");
            String path = "images/" + nextImage.getAndIncrement() + ".jpg";
            File file = new File(server.filesDir, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), jpeg);
            return TBServer.ok("url", server.fileUrl(path));
        });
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
