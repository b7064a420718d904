/*
 * The server replacement: a small stand-in for the messaging server, which cannot be had. Plain
 * Java, on 127.0.0.1 only, state in memory (accounts, tokens and groups in AccountStore; who is
 * online; messages kept for offline receivers).
 *
 * Run: java -cp target/classes tbserver.TBServer [--http PORT] [--tcp PORT] [--files DIR]
 *          [--user id:name:password:token]... [--group id:member,member,...]... [--update VERSION:MESSAGE]
 * from the project's root (it reads its certificate from stubs/tbserver.p12). Port 0, the
 * default, takes any free port; both ports are printed at start.
 *
 * HTTP (plain): POST /app/api/<op>, form fields (x-www-form-urlencoded, UTF-8): the native app's
 *   operations, each registered by name by one area class (CoreApi, AccountApi, ContactApi, ChatApi),
 *   answered 200 with JSON {"success":true|false, "errorCode":..., "message":..., ...}; an unknown op
 *   answers {"success":false,"errorCode":404}.
 * HTTP (plain): GET /files/<path>: the files folder (--files DIR, else a fresh temporary folder):
 *   the update package, theme packages, pages, and what the operations store (uploads). Any other
 *   GET path is that file of the folder (a folder's index.html): the pages and downloads of the
 *   app's other hosts, which the server setting points here, e.g. /en/terms/android/, /en/install/apk.
 *
 * HTTP (plain): POST /api/connector, header tb-token. A token the server issued answers
 *   200 {"success":true,"timeStamp":t,"data":{"connectionList":[{"ip":"127.0.0.1","tcp":<tcp port>,"udp":0}]}}
 *   any other 401 {"success":false,"timeStamp":t,"error":{"message":"SESSION_INVALIDATE","messageCode":100,...}},
 *   which the client turns into error 20311.
 *
 * TCP: TLS (the certificate in stubs/tbserver.p12, for localhost and 127.0.0.1), then this
 * protocol, every number little-endian:
 *   server: 01 00                                      hello
 *   client: u16 length, UTF-8 "token;tbId;1;udId;appVersion;locale;appKey;true|false;cloudOption;tw;1"
 *   server: 02 00 00 00 04 00 80 00 + 16 key bytes     accept, when the token was issued for tbId
 *           02 00 00 00 03 00 01 00 + 01               reject (the client raises 2031 + code byte: 20311)
 *   then, both ways, between frames:
 *     00 00                                            heartbeat; the server answers each with 00 00
 *     u16 packetCount (1), u16 token, u16 chunkNum (1), u16 length, body   a frame
 *   A body is a message: i32 senderId, i32 receiverId, u8 receiverType (0 one, 1 group),
 *   u16 batchToken, u16 batchSize, u8 resendType, 3 bytes 0, i64 msgId, i32 localMsgId,
 *   i32 msgChunkNum, i64 createDate (ms), u8 dataType, then the data (42 bytes before it).
 * The client drops whatever comes in the same read as the accept, so the server sends nothing
 * until the client's first heartbeat or frame; until then, and while the account has no
 * connection, messages for it are kept and go out, in order, at that point.
 * A message with a receiver goes to that account, or for a group to each member but the sender.
 * A chat message (dataType 50-56) with msgId 0 gets the server's next id; its sender gets the
 * header back as RETURNED_MSG_ID (5) with that id and its localMsgId. ENTER_FOREGROUND_ACK (15)
 * marks the sender in the foreground. A connection silent for 45 s (three heartbeats) is dropped.
 * The server's own notices (notice()) are SYSTEM_MESSAGE (60) from sender 0, e.g. {"kind":"friendRequest"}.
 */
package tbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TBServer {
    public static final String KEYSTORE = "stubs/tbserver.p12";
    public static final String KEYSTORE_PASSWORD = "tbserver";
    static final int HEADER_SIZE = 42;
    static final byte RETURNED_MSG_ID = 5;
    static final byte ENTER_FOREGROUND_ACK = 15;
    static final byte[] ACCEPT = {2, 0, 0, 0, 4, 0, (byte) 0x80, 0};
    static final byte[] REJECT_INVALIDATED = {2, 0, 0, 0, 3, 0, 1, 0, 1};

    public final AccountStore accounts;
    /** The files GET /files/ serves; operations store uploads here. */
    public volatile File filesDir;
    public final CoreApi coreApi;
    public final AccountApi accountApi;
    public final ContactApi contactApi;
    public final ChatApi chatApi;
    private final Map<String, Op> ops = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ServerSocket tcp;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Session> online = new HashMap<>();
    private final Map<Integer, List<byte[]>> kept = new HashMap<>();
    private final Set<Integer> foreground = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextMsgId = new AtomicLong(1);
    private final int boundHttpPort;
    private volatile int deadAfterMs = 45000;

    public TBServer(AccountStore accounts, int httpPort, int tcpPort) throws IOException {
        this.accounts = accounts;
        SSLContext ssl;
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        tcp = ssl.getServerSocketFactory().createServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress("127.0.0.1", tcpPort));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        boundHttpPort = http.getAddress().getPort();
        http.createContext("/api/connector", this::connector);
        http.createContext("/app/api/", this::api);
        http.createContext("/", this::file); // GET /files/<path>, and the other hosts' pages and downloads under their own paths
        filesDir = java.nio.file.Files.createTempDirectory("tbserver-files").toFile();
        coreApi = new CoreApi(this);
        accountApi = new AccountApi(this);
        contactApi = new ContactApi(this);
        chatApi = new ChatApi(this);
        http.start();
        Thread acceptor = new Thread(this::accept, "TBServer accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Makes this JVM's TLS clients (the JDK's, which ConscryptMode OFF gives) trust the server's certificate. */
    public static void trustCertificate() {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        AccountStore accounts = new AccountStore();
        List<String> rest = accounts.addFromArguments(args);
        int httpPort = rest.contains("--http") ? Integer.parseInt(rest.get(rest.indexOf("--http") + 1)) : 0;
        int tcpPort = rest.contains("--tcp") ? Integer.parseInt(rest.get(rest.indexOf("--tcp") + 1)) : 0;
        TBServer server = new TBServer(accounts, httpPort, tcpPort);
        if (rest.contains("--files")) server.filesDir = new File(rest.get(rest.indexOf("--files") + 1));
        if (rest.contains("--update")) server.coreApi.setUpdate(rest.get(rest.indexOf("--update") + 1));
        System.out.println("TBServer: connector " + server.apiDomain() + "api/connector, tcp 127.0.0.1:" + server.tcpPort());
        System.out.println("TBServer: app API " + server.apiDomain() + "app/api/, files " + server.filesDir);
        Thread.currentThread().join();
    }

    /** The apiDomain a client is given: "http://127.0.0.1:<http port>/". */
    public String apiDomain() {
        return "http://127.0.0.1:" + boundHttpPort + "/";
    }

    /** The URL GET /files/ serves the file at this path (relative to filesDir) under. */
    public String fileUrl(String path) {
        return apiDomain() + "files/" + path;
    }

    /** An HTTP operation: the form fields in, the answer out (written by Json.write). */
    public interface Op {
        Object answer(Map<String, String> fields) throws Exception;
    }

    /** Registers an operation of POST /app/api/<name>; each name once. */
    public void op(String name, Op op) {
        if (ops.putIfAbsent(name, op) != null) throw new IllegalStateException("op " + name + " twice");
    }

    /** An operation on behalf of the account whose token the fields carry. */
    public interface AccountOp {
        Object answer(AccountStore.Account me, Map<String, String> fields) throws Exception;
    }

    /** Registers an operation of POST /app/api/<name> for the account whose token the fields carry; any other token is answered with the refusal. */
    public void op(String name, Map<String, Object> refusal, AccountOp op) {
        op(name, fields -> {
            AccountStore.Account me = accounts.byToken(fields.get("token"));
            return me == null ? refusal : op.answer(me, fields);
        });
    }

    /** Writes the data to this path of the files folder; returns the URL GET /files/ serves it under. */
    public String keep(String path, byte[] data) throws IOException {
        File file = new File(filesDir, path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), data);
        return fileUrl(path);
    }

    /** The form fields of a request's body (x-www-form-urlencoded, UTF-8), each name with its values in order. */
    static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), k -> new ArrayList<>())
                        .add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Serves the requests under this path with an area's own handler (pages other than the API's). */
    public void context(String path, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** {"success":true} with the key/value pairs. */
    public static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("status", 0);
        answer.put("errorCode", 0);
        // A null value is left out: the app's JSON reads a JSON null as the text "null".
        for (int i = 0; i + 1 < keyValues.length; i += 2) if (keyValues[i + 1] != null) answer.put((String) keyValues[i], keyValues[i + 1]);
        return answer;
    }

    /** {"success":false,"errorCode":..,"message":..} with the key/value pairs. */
    public static Map<String, Object> fail(int errorCode, String message, Object... keyValues) {
        Map<String, Object> answer = ok(keyValues);
        answer.put("success", false);
        answer.put("errorCode", errorCode);
        answer.put("message", message);
        return answer;
    }

    public int httpPort() {
        return boundHttpPort;
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** A connection silent this long is dropped; 45 s unless set. */
    public void setHeartbeatTimeout(int ms) {
        deadAfterMs = ms;
    }

    public boolean isForeground(int tbId) {
        return foreground.contains(tbId);
    }

    /** Stops serving and drops every connection; what is kept stays in this object only. */
    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        synchronized (sessions) {
            for (Session session : new ArrayList<>(sessions)) {
                session.close();
            }
        }
    }

    private void connector(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String token = exchange.getRequestHeaders().getFirst("tb-token");
        boolean ok = exchange.getRequestMethod().equals("POST") && token != null && accounts.isIssued(token);
        String json = ok
                ? "{\"success\":true,\"timeStamp\":" + System.currentTimeMillis() + ",\"data\":{\"connectionList\":"
                + "[{\"ip\":\"127.0.0.1\",\"tcp\":" + tcpPort() + ",\"udp\":0}]}}"
                : "{\"success\":false,\"timeStamp\":" + System.currentTimeMillis() + ",\"error\":{\"message\":"
                + "\"SESSION_INVALIDATE\",\"messageCode\":100,\"extMessage\":\"\",\"value\":\"\",\"extraInfo\":{}}}";
        send(exchange, ok ? 200 : 401, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> field : form(exchange).entrySet()) {
            fields.put(field.getKey(), field.getValue().get(field.getValue().size() - 1));
        }
        Op op = ops.get(exchange.getRequestURI().getPath().substring("/app/api/".length()));
        Object answer;
        try {
            answer = op != null ? op.answer(fields) : fail(404, "unknown operation");
        } catch (Exception e) {
            answer = fail(500, String.valueOf(e));
        }
        send(exchange, 200, "application/json; charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        File file = new File(filesDir, path.substring(path.startsWith("/files/") ? "/files/".length() : 1));
        if (file.isDirectory()) file = new File(file, "index.html");
        boolean inside = file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html; charset=UTF-8" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(exchange, 200, type, java.nio.file.Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Session session = new Session(tcp.accept());
                synchronized (sessions) {
                    if (tcp.isClosed()) {
                        // accepted while stop() closed the socket
                        session.close();
                        continue;
                    }
                    sessions.add(session);
                }
                Thread thread = new Thread(session::serve, "TBServer session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Relays a message body from an account, and answers what its sender waits for. */
    private void handle(int from, byte[] body) {
        if (body.length < HEADER_SIZE) {
            return;
        }
        ByteBuffer header = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int receiverId = header.getInt(4);
        int dataType = body[41] & 0xff;
        if (dataType == ENTER_FOREGROUND_ACK) {
            foreground.add(from);
        }
        if (receiverId == 0) {
            return;
        }
        boolean chat = dataType >= 50 && dataType <= 56;
        if (chat && header.getLong(17) == 0) {
            header.putLong(17, nextMsgId.getAndIncrement());
        }
        List<Integer> receivers = body[8] == 1 ? accounts.members(receiverId) : Collections.singletonList(receiverId);
        for (int receiver : receivers) {
            if (receiver != from) {
                deliver(receiver, body);
            }
        }
        if (chat) {
            byte[] returned = new byte[HEADER_SIZE];
            System.arraycopy(body, 0, returned, 0, HEADER_SIZE);
            returned[41] = RETURNED_MSG_ID;
            deliver(from, returned);
        }
    }

    /** The server's own notice to an account: a SYSTEM_MESSAGE (60) from sender 0 with this JSON. */
    public void notice(int tbId, String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ByteBuffer.allocate(HEADER_SIZE + data.length).order(ByteOrder.LITTLE_ENDIAN);
        body.putInt(0).putInt(tbId).put((byte) 0).putShort((short) 0).putShort((short) 1).put(new byte[4])
                .putLong(0).putInt(0).putInt(1).putLong(System.currentTimeMillis()).put((byte) 60).put(data);
        deliver(tbId, body.array());
    }

    /** Sends the body to the account's connection, or keeps it until the account connects. */
    private synchronized void deliver(int tbId, byte[] body) {
        Session session = online.get(tbId);
        if (session == null || !session.send(body)) {
            kept.computeIfAbsent(tbId, id -> new ArrayList<>()).add(body);
        }
    }

    /** The account's new connection takes over: kept messages go out on it first. */
    private synchronized void connected(int tbId, Session session) {
        Session old = online.put(tbId, session);
        if (old != null) {
            old.close();
        }
        List<byte[]> bodies = kept.remove(tbId);
        if (bodies != null) {
            for (byte[] body : bodies) {
                deliver(tbId, body);
            }
        }
    }

    private synchronized void disconnected(int tbId, Session session) {
        online.remove(tbId, session);
    }

    private class Session {
        private final Socket socket;
        private int nextToken = 0;

        Session(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            int tbId = 0;
            boolean ready = false;
            try {
                socket.setSoTimeout(deadAfterMs);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                write(new byte[]{1, 0});
                byte[] login = new byte[readU16(in)];
                in.readFully(login);
                String[] fields = new String(login, StandardCharsets.UTF_8).split(";");
                tbId = fields.length > 1 && fields[1].matches("-?\\d+") ? Integer.parseInt(fields[1]) : 0;
                if (!accounts.isTokenOf(tbId, fields[0])) {
                    write(REJECT_INVALIDATED);
                    return;
                }
                byte[] accept = new byte[24];
                System.arraycopy(ACCEPT, 0, accept, 0, ACCEPT.length);
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                System.arraycopy(key, 0, accept, ACCEPT.length, key.length);
                write(accept);
                while (true) {
                    int packetCount = readU16(in);
                    byte[] body = null;
                    if (packetCount == 0) {
                        write(new byte[]{0, 0});
                    } else {
                        readU16(in);
                        readU16(in);
                        body = new byte[readU16(in)];
                        in.readFully(body);
                    }
                    if (!ready) {
                        ready = true;
                        connected(tbId, this);
                    }
                    if (body != null) {
                        handle(tbId, body);
                    }
                }
            } catch (IOException e) {
                // closed, silent too long, or not this protocol
            } finally {
                if (ready) {
                    disconnected(tbId, this);
                }
                close();
            }
        }

        /** Writes the body as one single-packet frame; false when the connection is gone. */
        synchronized boolean send(byte[] body) {
            ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putShort((short) 1).putShort((short) nextToken).putShort((short) 1).putShort((short) body.length).put(body);
            nextToken = (nextToken + 1) & 0xffff;
            try {
                write(frame.array());
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        synchronized void write(byte[] bytes) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static int readU16(DataInputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        if (high < 0) {
            throw new EOFException();
        }
        return low | high << 8;
    }
}
