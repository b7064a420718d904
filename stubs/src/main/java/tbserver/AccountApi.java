// Part of the server replacement (see TBServer): the native app's HTTP operations of one area
// (issue 10: sign-up, profile, settings, verification, social links, theme store). Each is registered by name in the constructor.
package tbserver;

public class AccountApi {
    private final TBServer server;

    public AccountApi(TBServer server) {
        this.server = server;
    }
}
