// Part of the server replacement (see TBServer): the native app's HTTP operations of one area
// (issue 11: friends, requests, suggestions, search, groups). Each is registered by name in the constructor.
package tbserver;

public class ContactApi {
    private final TBServer server;

    public ContactApi(TBServer server) {
        this.server = server;
    }
}
