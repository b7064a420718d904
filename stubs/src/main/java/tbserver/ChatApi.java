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
    }
}
