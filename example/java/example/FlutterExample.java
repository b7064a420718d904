// The README's example: plays the Dart side against the Flutter side's channels and prints what
// it is answered. Run: mvn -q test -Dtest=FlutterExample -Dsurefire.failIfNoSpecifiedTests=false
package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tbserver.AccountStore;
import tbserver.TBServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlutterExample {

    @Test
    public void play() throws Exception {
        DartSide dart = new DartSide();
        for (String method : new String[]{"getSystemOSVersion", "getDeviceUUID", "getLocaleCountryName", "getIMEI",
                "getNetworkType", "cancelAllNotification"}) {
            print(DartSide.TB_METHOD, method, dart.call(DartSide.TB_METHOD, method, null));
        }
        print(DartSide.AUDIO_METHOD, "initAudioChannel", dart.call(DartSide.AUDIO_METHOD, "initAudioChannel", null));
        connection();
    }

    /**
     * The connection jobs: alice (1001) and bob (1002), each on a phone of their own, and their
     * group 2001, against the server replacement: started here on free ports, unless
     * -DapiDomain=http://127.0.0.1:PORT/ names one started with these accounts.
     */
    private static void connection() throws Exception {
        String apiDomain = System.getProperty("apiDomain");
        TBServer server = null;
        if (apiDomain == null) {
            AccountStore accounts = new AccountStore();
            accounts.addFromArguments(new String[]{"--user", "1001:alice:secret:token-a", "--user", "1002:bob:secret:token-b",
                    "--group", "2001:1001,1002"});
            server = new TBServer(accounts, 0, 0);
            apiDomain = server.apiDomain();
        }
        Map<String, Object> start = new HashMap<>();
        start.put("apiDomain", apiDomain);
        start.put("appKey", "example");
        start.put("appVersion", "2.0.0");
        start.put("tbId", 1001);
        start.put("token", "token-a");
        start.put("connectionList", new ArrayList<>());
        DartSide alice = new DartSide();
        List<DartSide.Event> aliceState = alice.listen(DartSide.TB_CONNECTION), aliceMessages = alice.listen(DartSide.TB_MESSAGE);
        alice.hostTeamworkService();
        print("alice", "startTBConnection", alice.call(DartSide.TB_METHOD, "startTBConnection", start));
        DartSide.await(() -> DartSide.endsWith(aliceState, "CONNECTED"));
        print("alice", aliceState);
        print("alice", "sendMessage to bob", alice.call(DartSide.TB_METHOD, "sendMessage", message(1001, 1002, 0, "hello bob")));
        DartSide.await(() -> !aliceMessages.isEmpty());
        print("alice", aliceMessages);

        DartSide bob = new DartSide();
        List<DartSide.Event> bobState = bob.listen(DartSide.TB_CONNECTION), bobMessages = bob.listen(DartSide.TB_MESSAGE);
        bob.hostTeamworkService();
        start.put("tbId", 1002);
        start.put("token", "token-b");
        if (server != null) {
            start.put("connectionList", Arrays.asList(Map.of("ip", "127.0.0.1", "tcp", server.tcpPort())));
        }
        print("bob", "startTBConnection", bob.call(DartSide.TB_METHOD, "startTBConnection", start));
        DartSide.await(() -> DartSide.endsWith(bobState, "CONNECTED") && !bobMessages.isEmpty());
        print("bob", bobState);
        print("bob", bobMessages);
        print("bob", "sendMessage to group 2001", bob.call(DartSide.TB_METHOD, "sendMessage", message(1002, 2001, 1, "hello group")));
        DartSide.await(() -> !aliceMessages.isEmpty() && !bobMessages.isEmpty());
        print("alice", aliceMessages);
        print("bob", bobMessages);

        print("alice", "sendForegroundAck", alice.call(DartSide.TB_METHOD, "sendForegroundAck", Map.of("tbId", 1001)));
        print("alice", "reconnectTBConnection", alice.call(DartSide.TB_METHOD, "reconnectTBConnection", null));
        DartSide.await(() -> aliceState.size() > 1 && DartSide.endsWith(aliceState, "CONNECTED"));
        print("alice", aliceState);
        if (server != null) {
            server.stop();
            System.out.println("the server goes away, and is started again on its ports");
            DartSide.await(() -> DartSide.endsWith(aliceState, "DISCONNECTED"));
            server = new TBServer(server.accounts, server.httpPort(), server.tcpPort());
            DartSide.await(() -> DartSide.endsWith(aliceState, "CONNECTED"));
            print("alice", aliceState);
        }
        print("bob", "closeTBConnection", bob.call(DartSide.TB_METHOD, "closeTBConnection", null));
        DartSide.await(() -> DartSide.endsWith(bobState, "DISCONNECTED"));
        print("bob", bobState);
        print("alice", "teardownSession", alice.call(DartSide.TB_METHOD, "teardownSession", null));

        start.put("token", "not-issued");
        print("bob", "startTBConnection with a token not issued", bob.call(DartSide.TB_METHOD, "startTBConnection", start));
        DartSide.await(() -> DartSide.endsWith(bobState, "DISCONNECTED"));
        print("bob", bobState);
        print("bob", "teardownSession", bob.call(DartSide.TB_METHOD, "teardownSession", null));
        if (server != null) {
            server.stop();
        }
    }

    /** A chat message (dataType 51, DISCRETE_ASYNC) as the Dart side hands it to sendMessage. */
    static Map<String, Object> message(int from, int to, int receiverType, String text) {
        Map<String, Object> message = new HashMap<>();
        message.put("senderId", from);
        message.put("receiverId", to);
        message.put("receiverType", receiverType);
        message.put("id", 0);
        message.put("localMsgId", 1);
        message.put("timestamp", System.currentTimeMillis());
        message.put("dataType", 51);
        message.put("payload", text.getBytes());
        return message;
    }

    static void print(String channel, String method, Object reply) {
        System.out.println(channel + " " + method + " -> " + reply);
    }

    static void print(String channel, List<DartSide.Event> events) {
        synchronized (events) {
            for (DartSide.Event event : events) {
                Object value = event.value;
                if (value instanceof Map && ((Map<?, ?>) value).get("msgData") instanceof byte[]) {
                    Map<Object, Object> message = new HashMap<>((Map<?, ?>) value);
                    message.put("msgData", new String((byte[]) message.get("msgData")));
                    value = message;
                }
                System.out.println(channel + " event: " + (event.errorCode == null ? value : event));
            }
            events.clear();
        }
    }
}
