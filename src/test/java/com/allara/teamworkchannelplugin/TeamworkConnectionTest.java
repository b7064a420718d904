/*
 * Exercises the plugin's connection methods the way a Flutter app would use them, with DartSide
 * calling methods on TB_METHOD and collecting the TB_CONNECTION and TB_MESSAGE event streams,
 * against a TBServer rebuilt before every test. Each Device bundles one such Dart side with the
 * TeamworkService it hosts and registers itself in devices, so the @After step can tear down every
 * session and wait for its connection to go before the server stops. Tests start a connection,
 * wait until the state events end in CONNECTED, then drive sends, reconnects, closes and server
 * restarts. One test skips the channel and feeds packets straight to a TBMessageDecoder.
 */
package com.allara.teamworkchannelplugin;

import static example.DartSide.await;
import static example.DartSide.endsWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.allara.teamwork.base.connection.TBTCPConnection;
import com.allara.teamwork.base.connection.message.TBBaseMessage;
import com.allara.teamwork.base.connection.message.TBDataMessage;
import com.allara.teamwork.base.connection.message.TBMessageDecoder;
import com.allara.teamwork.base.connection.packet.TBTCPPacket;
import com.allara.teamwork.base.service.TeamworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.DartSide;
import tbserver.AccountStore;
import tbserver.TBServer;

/** The connection jobs of teamwork_channel_plugin, the Dart side played by DartSide, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TeamworkConnectionTest {
    /**
     * Two accounts and a group holding both, used alike as tbId, sender and receiver ids.
     */
    static final int ALICE = 1001, BOB = 1002, GROUP = 2001;

    /**
     * The store outlives the server: the restart test builds a second TBServer on this same store,
     * so both accounts and tokens still hold.
     */
    private final AccountStore accounts = new AccountStore();
    /**
     * Filled only by the Device constructor, so every device a test makes is torn down in stop().
     */
    private final List<Device> devices = new ArrayList<>();
    /**
     * Reassigned by the restart test, so stop() always stops whichever server is current.
     */
    private TBServer server;

    /** One phone: the app's Flutter side, its connection and message streams, its TeamworkService. */
    class Device {
        final DartSide dart = new DartSide();
        /**
         * Field initialisers run before the constructor and before start(), so the events of the
         * first connection already land in these lists.
         */
        final List<DartSide.Event> state = dart.listen(DartSide.TB_CONNECTION);
        final List<DartSide.Event> messages = dart.listen(DartSide.TB_MESSAGE);
        final TeamworkService service = dart.hostTeamworkService();

        Device() {
            devices.add(this);
        }

        /**
         * With givenList true the plugin gets one loopback entry on the server's TCP port; with
         * false it gets an empty list, the case the first test's name calls asking the connector.
         */
        Object start(int tbId, String token, boolean givenList) {
            Map<String, Object> args = new HashMap<>();
            args.put("apiDomain", server.apiDomain());
            args.put("appKey", "key");
            args.put("tbId", tbId);
            args.put("token", token);
            args.put("appVersion", "2.0.0");
            Map<String, Object> entry = new HashMap<>();
            entry.put("ip", "127.0.0.1");
            entry.put("tcp", server.tcpPort());
            args.put("connectionList", givenList ? Arrays.asList(entry) : new ArrayList<>());
            return call("startTBConnection", args);
        }

        /**
         * Fails the test, naming the method, when the call got no answer at all; an answer of null
         * still passes and returns null.
         */
        Object call(String method, Object args) {
            DartSide.Reply reply = dart.call(DartSide.TB_METHOD, method, args);
            assertTrue(method + " answered", reply.answered);
            return reply.value;
        }

        /** Waits until the connection events end in the state. */
        void awaitState(String state) throws InterruptedException {
            // The event list is the assertion message, so a timeout shows every state seen.
            assertTrue(this.state.toString(), await(() -> endsWith(this.state, state)));
        }

        /**
         * Locks the list while scanning, and each match overwrites found[0], so with two events of
         * the type the later one is returned. intValue() lets a Short dataType match the int
         * argument.
         */
        Map<?, ?> awaitMessage(int dataType) throws InterruptedException {
            Map<?, ?>[] found = new Map<?, ?>[1];
            assertTrue(await(() -> {
                synchronized (messages) {
                    for (DartSide.Event event : messages) {
                        if (((Number) ((Map<?, ?>) event.value).get("dataType")).intValue() == dataType) {
                            found[0] = (Map<?, ?>) event.value;
                        }
                    }
                }
                return found[0] != null;
            }));
            return found[0];
        }
    }

    @Before
    public void startServer() throws Exception {
        // Users are id:name:password:token and the group is id:member,member, so alice's token is
        // token-a and bob's token-b.
        accounts.addFromArguments(new String[]{"--user", ALICE + ":alice:pw:token-a", "--user", BOB + ":bob:pw:token-b",
                "--group", GROUP + ":" + ALICE + "," + BOB});
        // The two zeros are the HTTP and TCP ports; the real ones are read back through httpPort()
        // and tcpPort().
        server = new TBServer(accounts, 0, 0);
    }

    @After
    public void stop() throws Exception {
        for (Device device : devices) {
            // The wait's result is not asserted, so a connection that never clears only slows the
            // teardown down.
            device.call("teardownSession", null);
            await(() -> device.service.getTBConnection() == null);
        }
        server.stop();
    }

    @Test
    public void startTBConnectionAsksTheConnectorOrTakesTheGivenList() throws Exception {
        Device alice = new Device();
        assertEquals(true, alice.start(ALICE, "token-a", false));
        alice.awaitState("CONNECTED");
        // The exact list proves the first start passes through CONNECTING just once, with nothing
        // before it.
        assertEquals("[CONNECTING, CONNECTED]", alice.state.toString());
        alice.state.clear();
        assertEquals(true, alice.start(ALICE, "token-a", true));
        alice.awaitState("CONNECTED");
        // After the clear a second start on a live session must still go through CONNECTING, so
        // only containment is checked.
        assertTrue(alice.state.toString().contains("CONNECTING"));
        // The job scheduler binds without the application's action and gets the job engine.
        assertNotNull(alice.service.onBind(new Intent()));
        assertFalse(alice.service.onBind(new Intent()) instanceof TeamworkService.LocalBinder);
    }

    @Test
    public void aMessageSplitAcrossPacketsIsAssembledInChunkOrder() {
        TBDataMessage message = new TBDataMessage();
        message.setId(java.math.BigInteger.ONE);
        message.setCreateDate(new java.util.Date(1700000000123L));
        message.setMsgData("the first chunk, then the second".getBytes());
        byte[] bytes = message.toBytes();
        List<TBBaseMessage> decoded = new ArrayList<>();
        TBMessageDecoder decoder = new TBMessageDecoder(decoded::add);
        // Two packets share token 7 and a total of 2; chunk 1 holds bytes 0 to 49 and chunk 2 the
        // rest, and the decoder reports the message only once both are in.
        for (int chunk = 1; chunk <= 2; chunk++) {
            TBTCPPacket packet = new TBTCPPacket();
            packet.setTotalPacketCount(2);
            packet.setToken(7);
            packet.setChunkNum(chunk);
            packet.setData(chunk == 1 ? Arrays.copyOfRange(bytes, 0, 50) : Arrays.copyOfRange(bytes, 50, bytes.length));
            packet.setDataLength(packet.getData().length);
            decoder.enqueuePacket(packet);
        }
        // Re-serialising the one decoded message must give the original bytes.
        assertArrayEquals(bytes, decoded.get(0).toBytes());
    }

    /**
     * Only sender, receiver, receiver type and payload vary; batch token 300, batch size 2, one
     * resend, id 0, local id 7, the timestamp and data type 51 are fixed, and the receiving test
     * checks each of them.
     */
    static Map<String, Object> message(int from, int to, int receiverType, byte[] payload) {
        Map<String, Object> message = new HashMap<>();
        message.put("senderId", from);
        message.put("receiverId", to);
        message.put("receiverType", receiverType);
        message.put("batchToken", 300);
        message.put("batchSize", 2);
        message.put("noOfResend", 1);
        message.put("id", 0);
        message.put("localMsgId", 7);
        message.put("msgChunkNum", 1);
        message.put("timestamp", 1700000000123L);
        message.put("dataType", 51);
        message.put("payload", payload);
        return message;
    }

    @Test
    public void sendMessageReachesTheReceiverTheGroupAndTheOfflineAccount() throws Exception {
        Device alice = new Device();
        alice.start(ALICE, "token-a", true);
        alice.awaitState("CONNECTED");
        byte[] payload = new byte[3000];
        for (int i = 0; i < payload.length; i++) {
            // The cast wraps, so the bytes run 0 to 127, then -128 upward, repeating every 256.
            payload[i] = (byte) i;
        }
        assertEquals(true, alice.call("sendMessage", message(ALICE, BOB, 0, payload)));
        // Data type 5 is what comes back to the sender; it carries local id 7 and a server id that
        // must not be "0".
        Map<?, ?> returned = alice.awaitMessage(5);
        assertEquals(7, returned.get("localMsgId"));
        String id = (String) returned.get("id");
        assertFalse(id.equals("0"));

        Device bob = new Device();
        // Bob connects only after the send, so his copy must have waited for him, and he starts
        // with an empty address list.
        bob.start(BOB, "token-b", false);
        Map<?, ?> got = bob.awaitMessage(51);
        assertEquals(ALICE, got.get("senderId"));
        assertEquals(BOB, got.get("receiverId"));
        // The fields arrive typed: receiverType a byte, the noOfResend of 1 as a short resendType,
        // and the timestamp as createDate.
        assertEquals((byte) 0, got.get("receiverType"));
        assertEquals(300, got.get("batchToken"));
        assertEquals(2, got.get("batchSize"));
        assertEquals((short) 1, got.get("resendType"));
        assertEquals(id, got.get("id"));
        assertEquals(7, got.get("localMsgId"));
        assertEquals(1700000000123L, got.get("createDate"));
        assertArrayEquals(payload, (byte[]) got.get("msgData"));

        // Receiver type 1 addresses the group, so alice, its other member, gets the message.
        assertEquals(true, bob.call("sendMessage", message(BOB, GROUP, 1, "hi all".getBytes())));
        Map<?, ?> inGroup = alice.awaitMessage(51);
        assertEquals(BOB, inGroup.get("senderId"));
        assertEquals(GROUP, inGroup.get("receiverId"));
        assertArrayEquals("hi all".getBytes(), (byte[]) inGroup.get("msgData"));
        bob.awaitMessage(5);
        // dataType arrives as a Short, hence the (short) 51; exactly one such event means bob's
        // own group message did not come back to him as type 51.
        assertEquals(1, bob.messages.stream().filter(e -> ((Map<?, ?>) e.value).get("dataType").equals((short) 51)).count());
    }

    @Test
    public void sendForegroundAckIsSentAndAnswered() throws Exception {
        Device alice = new Device();
        alice.start(ALICE, "token-a", true);
        alice.awaitState("CONNECTED");
        Map<String, Object> args = new HashMap<>();
        args.put("tbId", ALICE);
        assertEquals(true, alice.call("sendForegroundAck", args));
        assertTrue(await(() -> server.isForeground(ALICE)));
    }

    @Test
    public void reconnectCloseAndTeardown() throws Exception {
        Device alice = new Device();
        alice.start(ALICE, "token-a", true);
        alice.awaitState("CONNECTED");
        alice.state.clear();
        assertEquals(true, alice.call("reconnectTBConnection", null));
        assertTrue(await(() -> alice.state.toString().contains("CONNECTING")));
        alice.awaitState("CONNECTED");

        ((TBTCPConnection) alice.service.getTBConnection()).setForegroundReconnectInterval(100, 300);
        assertEquals(true, alice.call("closeTBConnection", null));
        alice.awaitState("DISCONNECTED");
        alice.state.clear();
        int[] ticks = {0};
        // The predicate turns true on its 101st call, so this only lets that many polls pass.
        await(() -> ++ticks[0] > 100);
        assertFalse(alice.state.toString().contains("CONNECTING"));

        alice.start(ALICE, "token-a", true);
        alice.awaitState("CONNECTED");
        assertEquals(true, alice.call("teardownSession", null));
        assertTrue(await(() -> alice.service.getTBConnection() == null));

        // A start right after a teardown keeps its new connection while the old one closes.
        alice.start(ALICE, "token-a", true);
        alice.awaitState("CONNECTED");
        alice.call("teardownSession", null);
        alice.start(ALICE, "token-a", true);
        alice.awaitState("CONNECTED");
        // Gives the torn-down connection time to finish closing; the new one must survive it.
        Thread.sleep(500);
        assertNotNull(alice.service.getTBConnection());
    }

    @Test
    public void aTokenTheServerDidNotIssueIsRefusedWithItsCode() throws Exception {
        Device alice = new Device();
        // Alice's id with bob's token is refused and the connection ends DISCONNECTED.
        alice.start(ALICE, "token-b", true);
        alice.awaitState("DISCONNECTED");
        // The event just before the final DISCONNECTED carries the refusal's code, message and
        // details.
        DartSide.Event error = alice.state.get(alice.state.size() - 2);
        assertEquals("20311", error.errorCode);
        assertEquals("SESSION_INVALIDATE", error.errorMessage);
        assertEquals("{errorCode=20311}", String.valueOf(error.errorDetails));
    }

    @Test
    public void theConnectionComesBackWhenTheServerIsUpAgain() throws Exception {
        Device alice = new Device();
        alice.start(ALICE, "token-a", true);
        alice.awaitState("CONNECTED");
        ((TBTCPConnection) alice.service.getTBConnection()).setForegroundReconnectInterval(100, 300);
        // A minimum above the maximum raises the maximum to it.
        ((TBTCPConnection) alice.service.getTBConnection()).setForegroundReconnectInterval(400, 0);
        // The new server reuses both ports, so the device's address list still reaches it.
        int httpPort = server.httpPort(), tcpPort = server.tcpPort();
        alice.state.clear();
        server.stop();
        // Stopping the server first yields CONNECTING events, then the list must end in
        // DISCONNECTED before the server comes back.
        assertTrue(await(() -> alice.state.toString().contains("CONNECTING")));
        alice.awaitState("DISCONNECTED");
        server = new TBServer(accounts, httpPort, tcpPort);
        alice.awaitState("CONNECTED");
        assertNotNull(alice.service.getTBConnection());
    }
}
