// Part of the server replacement (see TBServer): the native app's HTTP operations of one area
// (issue 12: image and voice files, service chats). Each is registered by name in the constructor.
package tbserver;

public class ChatApi {
    private final TBServer server;

    public ChatApi(TBServer server) {
        this.server = server;
    }
}
