package tbserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.allara.teamwork.base.connection.message.TBBaseMessage;
import com.allara.teamwork.base.connection.message.TBDataMessage;
import com.allara.teamwork.base.connection.packet.TBTCPPacket;

import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The protocol's rules the connection jobs rest on, spoken to the server replacement byte by byte. */
public class TBServerTest {
    private final AccountStore accounts = new AccountStore();
    private final TBServer server;

    public TBServerTest() throws IOException {
        accounts.addFromArguments(new String[]{"--user", "1:a:pw:ta", "--user", "2:b:pw:tb", "--user", "3:c:pw:tc",
                "--group", "9:1,2,3"});
        server = new TBServer(accounts, 0, 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A client that has sent its login string; the hello has been read. */
    class Client {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Client(int tbId, String token) throws Exception {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream file = new FileInputStream(TBServer.KEYSTORE)) {
                keyStore.load(file, TBServer.KEYSTORE_PASSWORD.toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            socket = ssl.getSocketFactory().createSocket("127.0.0.1", server.tcpPort());
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            assertArrayEquals(new byte[]{1, 0}, read(2));
            byte[] login = (token + ";" + tbId + ";1;udid;2.0.0;en_US;key;true;1;tw;1").getBytes(StandardCharsets.UTF_8);
            write(new byte[]{(byte) login.length, 0});
            write(login);
        }

        /** Logs in, is accepted, and sends the first heartbeat, which is answered. */
        Client accepted() throws IOException {
            assertArrayEquals(new byte[]{2, 0, 0, 0, 4, 0, (byte) 0x80, 0}, read(8));
            read(16);
            write(new byte[]{0, 0});
            assertArrayEquals(new byte[]{0, 0}, read(2));
            return this;
        }

        byte[] read(int n) throws IOException {
            byte[] bytes = new byte[n];
            in.readFully(bytes);
            return bytes;
        }

        void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        /** The next message, read as the client reads a single-packet frame. */
        TBBaseMessage receive() throws IOException {
            TBTCPPacket packet = TBTCPPacket.createFromBytes(read(8));
            assertEquals(1, packet.getTotalPacketCount());
            assertEquals(1, packet.getChunkNum());
            byte[] body = read(packet.getDataLength());
            return body.length > TBBaseMessage.HEADER_SIZE ? TBDataMessage.createFromBytes(body) : TBBaseMessage.createFromBytes(body);
        }
    }

    static byte[] frame(int from, int to, int receiverType, String text) {
        TBDataMessage message = new TBDataMessage();
        message.setSenderId(from);
        message.setReceiverId(to);
        message.setReceiverType((byte) receiverType);
        message.setId(BigInteger.ZERO);
        message.setLocalMsgId(42);
        message.setCreateDate(new Date(1700000000000L));
        message.setDataType((short) 51);
        message.setMsgData(text.getBytes(StandardCharsets.UTF_8));
        TBTCPPacket packet = new TBTCPPacket();
        packet.setTotalPacketCount(1);
        packet.setChunkNum(1);
        packet.setData(message.toBytes());
        packet.setDataLength(packet.getData().length);
        return packet.toBytes();
    }

    @Test
    public void handshakeRefusesATokenNotIssuedForTheAccount() throws Exception {
        Client client = new Client(1, "tb");
        assertArrayEquals(new byte[]{2, 0, 0, 0, 3, 0, 1, 0, 1}, client.read(9));
        assertEquals(-1, client.in.read());
    }

    @Test
    public void heartbeatsAreAnsweredAndASilentConnectionIsDropped() throws Exception {
        server.setHeartbeatTimeout(300);
        Client client = new Client(1, "ta").accepted();
        client.write(new byte[]{0, 0});
        assertArrayEquals(new byte[]{0, 0}, client.read(2));
        assertEquals(-1, client.in.read());
    }

    @Test
    public void framesRelayToEachGroupMemberAndWaitForAnOfflineOne() throws Exception {
        Client a = new Client(1, "ta").accepted();
        Client b = new Client(2, "tb").accepted();
        byte[] frame = frame(1, 9, 1, "hello group");
        a.write(Arrays.copyOfRange(frame, 0, 5));
        a.write(Arrays.copyOfRange(frame, 5, frame.length));

        TBDataMessage got = (TBDataMessage) b.receive();
        assertEquals(1, got.getSenderId());
        assertEquals(9, got.getReceiverId());
        assertEquals("hello group", new String(got.getMsgData(), StandardCharsets.UTF_8));
        TBBaseMessage returned = a.receive();
        assertEquals(5, returned.getDataType());
        assertEquals(42, returned.getLocalMsgId());
        assertEquals(got.getId(), returned.getId());
        assertNotEquals(BigInteger.ZERO, got.getId());

        Client c = new Client(3, "tc");
        assertArrayEquals(new byte[]{2, 0, 0, 0, 4, 0, (byte) 0x80, 0}, c.read(8));
        c.read(16);
        c.socket.setSoTimeout(300);
        try {
            c.in.read();
            fail("the server sent before the first heartbeat");
        } catch (SocketTimeoutException expected) {
        }
        c.socket.setSoTimeout(5000);
        c.write(new byte[]{0, 0});
        assertArrayEquals(new byte[]{0, 0}, c.read(2));
        assertEquals("hello group", new String(((TBDataMessage) c.receive()).getMsgData(), StandardCharsets.UTF_8));
    }
}
