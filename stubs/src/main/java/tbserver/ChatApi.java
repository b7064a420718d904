// Part of the server replacement (see TBServer): the native app's HTTP operations of one area
// (image and voice files, service chats). Each is registered by name in the constructor.
package tbserver;

import java.io.File;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatApi {
    private final TBServer server;
    private final AtomicInteger nextImage = new AtomicInteger(1);

    public ChatApi(TBServer server) {
        this.server = server;
        // Images. uploadImage: token, image (Base64 JPEG); kept as
        // images/<n>.jpg in the files folder, whose URL (GET /files/) the answer gives, and the chat
        // message carries to the receiver. The app shows the full image as the preview too.
        server.op("uploadImage", TBServer.fail(401, "Please log in again."), (me, fields) -> {
            byte[] jpeg = Base64.getDecoder().decode(fields.getOrDefault("image", ""));
            if (jpeg.length == 0) return TBServer.fail(400, "No image was sent.");
            return TBServer.ok("url", server.keep("images/" + nextImage.getAndIncrement() + ".jpg", jpeg));
        });
        // Service chats (12a). getPageUrl: the page of a service account (an id below 100) that has no
        // sign-in screen, written to the files folder on first request; its URL is the answer's message.
        server.op("getPageUrl", fields -> {
            AccountStore.Account service = server.accounts.get(Integer.parseInt(fields.get("tbId")));
            if (service == null || service.id >= 100) return TBServer.fail(404, "No such service.");
            String path = "services/" + service.id + ".html";
            if (!new File(server.filesDir, path).exists()) {
                server.keep(path, ("<html><body><h1>" + service.name + "</h1></body></html>").getBytes("UTF-8"));
            }
            return TBServer.ok("message", server.fileUrl(path));
        });
        // twitterLogin / weiboLogin: links the account to the service's token and keeps the tweet text.
        server.op("twitterLogin", TBServer.fail(100, "Please log in again."), (me, fields) -> link(me, "twitterToken", fields.get("oauthToken"), "twitterSecret",
                fields.get("oauthSecret"), "tweet", fields.get("tweet")));
        server.op("weiboLogin", TBServer.fail(100, "Please log in again."), (me, fields) -> link(me, "weiboUid", fields.get("uid"), "weiboScreenName", fields.get("screenName")));
    }

    private static Object link(AccountStore.Account account, String... keyValues) {
        if (keyValues[1] == null || keyValues[1].isEmpty()) return TBServer.fail(400, "The service gave no token.");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) account.profile.put(keyValues[i], keyValues[i + 1]);
        }
        return TBServer.ok();
    }
}
