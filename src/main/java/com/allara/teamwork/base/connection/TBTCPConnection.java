/*
 * Keeps a long-lived TCP connection, optionally over SSL, to a server taken from a list of IP/port
 * entries fetched from an HTTP API. A dedicated main thread runs `run()`: it opens the socket,
 * runs the handshake, then starts the sending thread and the heartbeat timer. After that it reads
 * in a loop, splitting the bytes into heartbeats and 8-byte-header packets that the message
 * decoder turns into messages for `dispatchMessage`. Outgoing messages are encoded into packets
 * and put on `sendQueue`, which `SendingThread` drains onto the socket. Failures change four
 * atomic flags; when the connection should not run, the loop schedules a randomized reconnect
 * alarm and sleeps on `mainThreadErrorLock` until `reconnect()` or `close()` wakes it.
 */
package com.allara.teamwork.base.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allara.teamwork.base.Utils.DebugLogger;
import com.allara.teamwork.base.Utils.GeneralUtils;
import com.allara.teamwork.base.api.BaseAPIResponse;
import com.allara.teamwork.base.api.TBApiHelper;
import com.allara.teamwork.base.api.TeamworkApiConfig;
import com.allara.teamwork.base.connection.handshake.HandShakeInfoBuilder;
import com.allara.teamwork.base.connection.handshake.HandShakeResult;
import com.allara.teamwork.base.connection.handshake.HandShakeStrategy;
import com.allara.teamwork.base.connection.handshake.HandshakeHandler;
import com.allara.teamwork.base.connection.handshake.HandshakeInfo;
import com.allara.teamwork.base.connection.handshake.HandshakeListener;
import com.allara.teamwork.base.connection.handshake.HandshakeTCPSSLStrategy;
import com.allara.teamwork.base.connection.message.TBBaseMessage;
import com.allara.teamwork.base.connection.message.TBMessageDecoder;
import com.allara.teamwork.base.connection.message.TBMessageEncoder;
import com.allara.teamwork.base.connection.packet.TBBasePacket;
import com.allara.teamwork.base.connection.packet.TBTCPPacket;
import com.allara.teamwork.base.connection.socket.TBBaseSocket;
import com.allara.teamwork.base.connection.socket.TBSSLSocket;
import com.allara.teamwork.base.connection.socket.TBSocket;
import com.allara.teamwork.base.service.AlarmTimerService;
import com.allara.teamwork.base.session.AccessToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class TBTCPConnection extends TBConnection implements HandshakeListener, TBMessageDecoder.MessageDecodeListener, AlarmTimerService.Callback, Runnable {
    /* Settings */
    private static final String CONNECTION_LIST = "CONNECTION_LIST";

    /* Timer */
    private static final String SHARED_PREFERENCE_NAME = "TBTCPConnection";
    /**
     * Heartbeat timer period in milliseconds, 15 seconds.
     */
    private static final int HEARTBEAT_INTERVAL = 1000 * 15;
    /**
     * A heartbeat is two zero bytes on the wire in both directions; `heartBeat()` recognizes it by
     * comparing the leading bytes of the received data with this array.
     */
    private static final byte[] HEART_BEAT = {0x0, 0x0};
    /**
     * `sendHeartBeat()` calls `heartBeatTimeout()` only once the counter exceeds this value, so
     * three unanswered sends are tolerated.
     */
    private static final int MAX_HEARTBEAT_LOSS = 2;
    /**
     * Alarm id that `onTimerEvent` maps to `reconnect()`; `scheduleReconnect` and
     * `cancelScheduledReconnect` both use it.
     */
    private static final int ALARM_ID_RECONNECT = 1;
    /* Variables */
    private ArrayList<IpPort> connectionList;
    /**
     * Index of the next entry in `connectionList` to try; `reconnectSocket` reads the entry and
     * then post-increments the index.
     */
    private int connectionListIndex = 0;
    /* Members */
    private Gson gson;
    /**
     * Used for SharedPreferences, the online check, the SSL socket and the alarm service.
     */
    private Context applicationContext;
    /**
     * True between `start()` and `close()`; `reconnectSocket` throws when it is false, and the
     * main loop exits when it is false.
     */
    private AtomicBoolean isOpen;
    /**
     * Monitor the main loop waits on while disconnected; `reconnect()` and `close()` notify it.
     */
    private final Object mainThreadErrorLock = new Object();
    /**
     * Lets `start()` wait until a previous main loop has finished `close()` and cleared
     * `mainThread`.
     */
    private final Object mainThreadLock = new Object();
    /**
     * False means the main loop should stop reading and instead schedule a reconnect and wait.
     */
    private AtomicBoolean isConnectionShouldRun;
    /**
     * True means the next loop pass must open a socket and handshake before reading.
     */
    private AtomicBoolean pendingReconnect;
    /**
     * Set after a read failure so the next `reconnectSocket` retries the same list entry instead
     * of advancing.
     */
    private AtomicBoolean isSkipNextReconnectSocket;
    private TBTCPConnectionConfigure connectionConfigure;
    /* Connection */
    private AccessToken accessToken;
    private String appKey;
    private String apiDomain;
    private String uuid;
    private String appVersion;
    /* Connection Variables */
    private Thread mainThread;
    private BufferedInputStream socketInputStream;
    private BufferedOutputStream socketOutputStream;
    private TBMessageDecoder messageDecoder;
    private HandshakeHandler handshakeHandler;
    private HandShakeStrategy handShakeStrategy;
    private HandshakeInfo handshakeInfo;
    /**
     * Bytes left over from the previous read that did not yet form a complete packet; they are
     * prepended to the next read.
     */
    private byte[] tmpByteBuffer = null;
    /**
     * Reallocated on every `read()` call, so each read starts with a fresh 1024-byte array.
     */
    private byte[] readBuffer = new byte[1024];
    private SocketAddress socketAddress;
    /* Send Thread */
    protected Queue<TBTCPPacket> sendQueue = new LinkedList<>();
    private SendingThread sendingThread;
    /* Timer */
    private Timer heartbeatTimer;
    private int heartBeatCounter = 0;      // heartbeats sent since the last one received
    /* Socket */
    private TBSocket socket;
    /* Reconnect */
    private int MIN_RECONNECT_FG_RETRY_DELAY = 3000;
    private int MAX_RECONNECT_FG_RETRY_DELAY = 5000;
    private int MIN_RECONNECT_BG_RETRY_DELAY = 5 * 60 * 1000;
    private int MAX_RECONNECT_BG_RETRY_DELAY = 10 * 60 * 1000;

    /**
     * Constructor
     *
     * @param context
     * @param apiDomain
     * @param accessToken
     * @param uuid
     * @param appKey
     * @param appVersion
     * @param connectionConfigure
     * @param ipPorts
     */
    public TBTCPConnection(Context context, AccessToken accessToken, String appKey, String apiDomain, String uuid, String appVersion, TBTCPConnectionConfigure connectionConfigure, ArrayList<IpPort> ipPorts) {
        // All flags start false, so nothing connects until `start()`. The given list becomes the
        // initial `connectionList`; when it is null, the first `reconnectSocket` fetches one from
        // the API.
        applicationContext = context;
        gson = new Gson();
        messageDecoder = new TBMessageDecoder(this);
        this.accessToken = accessToken;
        this.appKey = appKey;
        this.apiDomain = apiDomain;
        this.uuid = uuid;
        this.appVersion = appVersion;
        this.connectionConfigure = connectionConfigure;
        this.connectionList = ipPorts;
        isOpen = new AtomicBoolean();
        isConnectionShouldRun = new AtomicBoolean();
        pendingReconnect = new AtomicBoolean();
        isSkipNextReconnectSocket = new AtomicBoolean();
    }

    // remove connectionList from shared preference
    private synchronized void clearConnectionList() {
        // Preferences are stored per user, in a file named from `SHARED_PREFERENCE_NAME` plus the
        // token's TbId.
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFERENCE_NAME + "_" + accessToken.getTbId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(CONNECTION_LIST);
        editor.commit();
    }

    // fetch connectionList from the API
    private ArrayList<IpPort> fetchConnectionList() throws TBConnectionError {
        // Returning null while offline makes `reconnectSocket` fail in the same way as an empty
        // API result.
        if (!GeneralUtils.isDeviceOnline(applicationContext)) {
            return null;
        }

        // Build Request Params
        Map<String, String> params = new HashMap<>();
        params.put("clientType", "1");
        params.put("loginType", "2");
        params.put("lang", GeneralUtils.getLocale());
        params.put("country", GeneralUtils.getLocaleCountryName());
        params.put("version", appVersion);
        Map<String, String> headers = new HashMap<>();
        headers.put("tb-token", accessToken.getToken());

        /* Fetch Connection List from the API */
        BaseAPIResponse baseAPIResponse = TBApiHelper.INSTANCE.apiPOST(TeamworkApiConfig.INSTANCE.getAPI("api/connector"), params, headers);
        // A null, unsuccessful or data-less response yields null, unless the error carries message
        // code 100, which is turned into a thrown `TBConnectionError`.
        if (baseAPIResponse == null || !baseAPIResponse.isSuccess() || baseAPIResponse.getData() == null) {
            // throw if the API reports message code 100
            if (baseAPIResponse != null && baseAPIResponse.getError() != null && baseAPIResponse.getError().getMessageCode() == 100) {
                throw new TBConnectionError(20311);
            }
            return null;
        }

        ArrayList<IpPort> newConnectionList = null;
        // The server list sits under a nested "data" object inside the response data.
        JSONObject data = baseAPIResponse.getData().optJSONObject("data");
        if (data != null) {
            JSONArray ldnArray = data.optJSONArray("connectionList");
            // A missing or empty "connectionList" array leaves the result null, not an empty list.
            if (ldnArray != null && ldnArray.length() > 0) {
                newConnectionList = new ArrayList<>();
                int ldnLen = ldnArray.length();
                for(int i=0; i<ldnLen; i++) {
                    // Array elements that are not JSON objects are skipped silently.
                    JSONObject ldn = ldnArray.optJSONObject(i);
                    if (ldn != null) {
                        String ip = ldn.optString("ip");
                        // `optString` and `optInt` return "" and 0 for missing keys, so an entry
                        // without "ip" or "tcp" still produces an `IpPort` with those values.
                        int port = ldn.optInt("tcp");
                        IpPort connectionData = new IpPort();
                        connectionData.setIp(ip);
                        connectionData.setTcpPort(port);
                        newConnectionList.add(connectionData);
                    }
                }
            }
        }

        return newConnectionList;
    }

    // randomly get reconnection interval
    private int generateReconnectInterval() {
        // Draws uniformly from [min, max] inclusive. For the foreground defaults, `nextInt(5000 -
        // 3000 + 1)` gives 0..2000, plus 3000 gives 3000..5000 ms. For the background defaults the
        // result is 300000..600000 ms.
        Random random = new Random();

        int interval = 0;
        if (isInBackground()) {
            interval = random.nextInt(MAX_RECONNECT_BG_RETRY_DELAY - MIN_RECONNECT_BG_RETRY_DELAY + 1) + MIN_RECONNECT_BG_RETRY_DELAY;
        } else {
            interval = random.nextInt(MAX_RECONNECT_FG_RETRY_DELAY - MIN_RECONNECT_FG_RETRY_DELAY + 1) + MIN_RECONNECT_FG_RETRY_DELAY;
        }
        return interval;
    }

    /* Splits the received bytes into heartbeats and packets; returns the bytes left over */
    private byte[] handleReceivedBytes(byte[] data) throws TBConnectionError {
        if (data == null) {
            DebugLogger.e("TBTCPConnection", "Trying to handle null received bytes.");
            return null;
        }

        // Works on a copy, so the caller's array is never shortened in place.
        byte[] remainingData = data.clone();

        while (remainingData.length > 0) {
            // Heart Beat
            remainingData = heartBeat(remainingData);

            // Stop when less than an 8-byte header remains
            if (remainingData.length < 8) {
                break;
            }

            // Header
            byte[] dataBuff = new byte[8];
            System.arraycopy(remainingData, 0, dataBuff, 0, dataBuff.length);
            // Only the 8-byte header is parsed here; `getDataLength()` from it decides how many
            // body bytes must follow.
            TBTCPPacket packet = TBTCPPacket.createFromBytes(dataBuff);
            if (packet != null) {
                int dataLength = packet.getDataLength();
                // Rejects negative lengths and lengths whose sum with the 8-byte header would
                // overflow an int.
                if (dataLength < 0 || dataLength > Integer.MAX_VALUE - 8) {
                    throw new TBConnectionError(102);
                }

                // Wait for the rest of the body
                if (remainingData.length - 8 < dataLength) {
                    break;
                }

                // Body
                byte[] bodyBuff = new byte[dataLength];
                System.arraycopy(remainingData, 8, bodyBuff, 0, bodyBuff.length);
                packet.setData(bodyBuff);
                // The decoder receives each complete packet in arrival order; its listener
                // callback (`onMessageDecoded`) fires when it has a full message.
                messageDecoder.enqueuePacket(packet);

                // Remaining Data
                int remainingLength = remainingData.length - packet.getSize();
                if (remainingLength > 0) {
                    byte[] remainingDataBuff = new byte[remainingLength];
                    System.arraycopy(remainingData, packet.getSize(), remainingDataBuff, 0, remainingDataBuff.length);
                    remainingData = remainingDataBuff;
                } else {
                    remainingData = new byte[0];
                }
            } else {
                // A header that `createFromBytes` cannot parse aborts the whole buffer with an
                // error, and `read()` passes it on to the main loop.
                throw new TBConnectionError(102);
            }
        }

        return remainingData;
    }

    /**
     * HandShake Flow
     *
     * @throws TBConnectionError
     */
    private void handshake() throws TBConnectionError {
        /* Init Handshake */
        initHandshake();
        /* Start HandShake */
        if (handShakeStrategy.getHandShakeResult().getHandShakeStatus() == HandShakeResult.HandShakeStatus.FINISHED) {
            DebugLogger.w("TBTCPConnection", "HandShake Error: HandShake status already finished.");
            return;
        }

        // `startHandShake` on the handler is paired with `stopHandShake` on success, and also in
        // `stop()`; the handler can report a timeout via `onHandshakeTimeout`.
        handshakeHandler.startHandShake();
        DebugLogger.i("TBTCPConnection", "HandShake Start.");
        DebugLogger.i("TBTCPConnection", "HandShakeInfo: " + handshakeInfo.toString());

        // Two 1024-byte working buffers: `sendData` receives wrapped output, and `receiveData`
        // accumulates socket bytes between unwrap calls.
        ByteBuffer sendData = ByteBuffer.allocate(1024);
        ByteBuffer receiveData = ByteBuffer.allocate(1024);
        HandShakeResult.HandShakeStatus status;
        // Drives the strategy until it reports FINISHED or NOT_HANDSHAKING; other statuses fall
        // into the default branch and simply re-poll the status.
        while ((status = handShakeStrategy.getHandShakeResult().getHandShakeStatus()) != HandShakeResult.HandShakeStatus.FINISHED && status != HandShakeResult.HandShakeStatus.NOT_HANDSHAKING) {
            switch (status) {
                case NEED_WRAP:
                    /* Send Data */
                    sendData.clear();
                    // Only `bytesProduced` bytes are copied out, so exactly the wrapped bytes are
                    // written.
                    int bytesProduced = handShakeStrategy.wrap(sendData).bytesProduced();
                    if (bytesProduced > 0) {
                        byte[] buff = new byte[bytesProduced];
                        sendData.rewind();
                        sendData.get(buff);
                        ByteBuffer sendBuff = ByteBuffer.wrap(buff);
                        // The sending thread has been created but not started yet, so
                        // `forceWriteData` is used because it skips the `isRunning` check that
                        // `writeData` makes.
                        if (sendingThread != null) {
                            sendingThread.forceWriteData(sendBuff);
                        }
                    }
                    break;
                case NEED_UNWRAP:
                    /* Receive Data */
                    byte[] buff = new byte[1024];
                    int numRead = 0;
                    try {
                        // Blocks until at least one byte arrives; any exception or end of stream
                        // ends the handshake with error 106.
                        numRead = socketInputStream.read(buff, 0, buff.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new TBConnectionError(106);
                    }
                    if (numRead == -1) {
                        DebugLogger.e("TBTCPConnection", "Handshake socket read -1.");
                        throw new TBConnectionError(106);
                    } else {
                        // `flip` exposes the buffered bytes to `unwrap`, and `compact` keeps any
                        // bytes unwrap did not consume at the front for the next round.
                        receiveData.put(buff, 0, numRead);
                        receiveData.flip();
                        handShakeStrategy.unwrap(receiveData);
                        receiveData.compact();
                    }
                    break;
                default:
                    break;
            }
        }
        // Ending in NOT_HANDSHAKING counts as a failure, just like a read error.
        if (status != HandShakeResult.HandShakeStatus.FINISHED) {
            DebugLogger.e("TBTCPConnection", "Handshake finish with non-FINISHED state.");
            throw new TBConnectionError(106);
        } else {
            handshakeHandler.stopHandShake();
            DebugLogger.i("TBTCPConnection", "HandShake Finish.");
        }
    }

    /**
     * Heart Beat
     */
    private byte[] heartBeat(byte[] data) {
        // Data shorter than a heartbeat, or not starting with one, is returned unchanged, so the
        // caller can treat it as a packet header or keep it for later.
        if (data.length < HEART_BEAT.length) {
            return data;
        }
        byte[] header = new byte[HEART_BEAT.length];
        System.arraycopy(data, 0, header, 0, header.length);
        if (!Arrays.equals(header, HEART_BEAT)) {
            return data;
        }

        /* Handle Heart Beat */
        receiveHeartBeat();

        /* Handle remaining data */
        byte[] remainingData = new byte[data.length - header.length];
        System.arraycopy(data, header.length, remainingData, 0, remainingData.length);
        return remainingData;
    }

    /**
     * Runs on the `java.util.Timer` thread, not the main loop thread.
     */
    class HeartbeatTimerTask extends TimerTask {
        @Override
        public void run() {
            sendHeartBeat();
        }
    }

    /**
     * `stop()` closes the socket, so the main thread's blocked read fails and the loop's
     * read-error handling takes over.
     */
    private void heartBeatTimeout() {
        DebugLogger.i("Heartbeat", "Heartbeat Timeout.");
        stop();
    }

    private void initHandshake() {
        // Rebuilt on every connection attempt, so the handshake always carries the current token,
        // locale and configuration values.
        handshakeInfo = new HandShakeInfoBuilder()
                .setToken(accessToken.getToken())
                .setTbId(accessToken.getTbId())
                .setClientType("1")
                .setUdId(uuid)
                .setAppVersion(appVersion)
                .setLocale(GeneralUtils.getLocale())
                .setAppKey(appKey)
                .setRequestOnlineUpdates(connectionConfigure.isRequestOnlineUpdate())
                .setCloudMessageOption(connectionConfigure.getCloudMessageOption())
                .setSupportResendProtocol(true)
                .create();

        /* Create HandShake Strategy */
        handShakeStrategy = new HandshakeTCPSSLStrategy(handshakeInfo);
        // Creates a fresh strategy and handler for each attempt; `handshake()` relies on the
        // strategy starting in a non-finished state.
        handshakeHandler = new HandshakeHandler(handShakeStrategy);
        handshakeHandler.setHandshakeListener(this);
    }

    /**
     * Load connection list from shared preference
     *
     * @return
     */
    private synchronized ArrayList<IpPort> loadConnectionList() {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFERENCE_NAME + "_" + accessToken.getTbId(), Context.MODE_PRIVATE);
        String connectionListStr = sharedPreferences.getString(CONNECTION_LIST, null);
        ArrayList<IpPort> connectionList = null;
        // An absent or empty stored string, or a JSON value that Gson parses to null, gives an
        // empty list rather than null.
        if (!TextUtils.isEmpty(connectionListStr)) {
            connectionList = gson.fromJson(connectionListStr, new TypeToken<ArrayList<IpPort>>() {
            }.getType());
        }
        if (connectionList == null) {
            return new ArrayList<>();
        }
        return connectionList;
    }

    private void read() throws TBConnectionError {
        DebugLogger.i("TBTCPConnection", "Socket Read Start");

        /* InputStream read data */
        readBuffer = new byte[1024];
        int numRead = 0;
        /* input stream.read(byte[] b, int off, int len) method will be blocked until
         * there is at least one byte available for reading. It normally returns
         * the number of bytes read, but may return -1 on end of stream error,
         * which means socket has closed.
         */
        try {
            // Blocks the main thread until data arrives; `stop()` unblocks it by shutting down or
            // closing the socket.
            numRead = socketInputStream.read(readBuffer, 0, readBuffer.length);
            DebugLogger.i("TBTCPConnection", "Num Read: " + numRead);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TBConnectionError(104);
        }
        // End of stream uses the same error code, 104, as an IOException, so the main loop handles
        // both as a reconnectable read failure.
        if (numRead == -1) {
            throw new TBConnectionError(104);
        }

        byte[] oldRemainBuff = null;
        if (tmpByteBuffer != null) {
            oldRemainBuff = tmpByteBuffer.clone();
        }
        byte[] receivedBuff = readBuffer.clone();

        byte[] dataBuff = null;
        // Example: 3 leftover bytes plus `numRead` = 10 gives a 13-byte buffer with the leftover
        // first.
        if (oldRemainBuff != null) {
            dataBuff = new byte[oldRemainBuff.length + numRead];
            System.arraycopy(oldRemainBuff, 0, dataBuff, 0, oldRemainBuff.length);
            System.arraycopy(receivedBuff, 0, dataBuff, oldRemainBuff.length, numRead);
        } else {
            dataBuff = new byte[numRead];
            System.arraycopy(receivedBuff, 0, dataBuff, 0, numRead);
        }

        /* Handle Readed Bytes */
        byte[] remainingBuff = handleReceivedBytes(dataBuff);

        /* Remaining Tmp Buffer */
        if (remainingBuff != null) {
            // Whatever `handleReceivedBytes` could not consume becomes the prefix of the next
            // read.
            tmpByteBuffer = remainingBuff.clone(); // Bytes remaining
        } else {
            tmpByteBuffer = null;
        }
    }

    private void receiveHeartBeat() {
        heartBeatCounter = 0;
        DebugLogger.i("Heartbeat", "Receive Heartbeat.");
    }

    /**
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private void reconnectSocket() throws TBConnectionError, IOException, KeyManagementException, NoSuchAlgorithmException {
        // These are JVM-wide system properties, so setting them affects address resolution for the
        // whole process, not just this socket.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");

        DebugLogger.i("TBTCPConnection", "ReconnectSocket: Start");

        // A closed connection, or an offline device, throws before any list entry is consumed.
        if (!isOpen.get()) {
            throw new TBConnectionError(108);
        }
        if (!GeneralUtils.isDeviceOnline(applicationContext)) {
            throw new TBConnectionError(100);
        }

        /* Update connection list index */
        if (connectionList != null) {
            // The index is advanced by the post-increment below. Example with 3 entries: after the
            // third attempt the index is 3, so it is reset and the list is dropped to force a
            // fresh fetch.
            if (!isSkipNextReconnectSocket.get()) {
                if (connectionListIndex >= connectionList.size()) {
                    connectionListIndex = 0;
                    connectionList = null;
                }
            } else { // Retry the same entry after a read failure
                // Undoes the previous post-increment, so the entry that just failed on read is
                // tried again.
                connectionListIndex--;
            }
        }

        // When caching is disabled, every attempt fetches a new list and starts at its first
        // entry.
        if (connectionList == null || !connectionConfigure.isUseConnectionListCache()) {
            DebugLogger.i("TBTCPConnection", "ReconnectSocket: Fetch new connectionList...");
            if ((connectionList = fetchConnectionList()) == null) {
                throw new TBConnectionError(101, null);
            }
            connectionListIndex = 0;
        }

        synchronized (this) {
            /* Get IP and Port from connection list */
            IpPort connectionData = connectionList.get(connectionListIndex++);
            DebugLogger.i("TBTCPConnection", "ReconnectSocket: Connection IpPort: " + connectionData.getIp() + "/" + connectionData.getTcpPort() + "/" + connectionListIndex);
            String ip = connectionData.getIp();
            int port = connectionData.getTcpPort();
            setSocketAddress(ip, port);

            /* Create socket */
            socket = connectionConfigure.isSSLEnabled() ? new TBSSLSocket(applicationContext, socketAddress) : new TBBaseSocket(socketAddress);
            socket.connect();
            socketInputStream = new BufferedInputStream(socket.getInputStream());
            socketOutputStream = new BufferedOutputStream(socket.getOutputStream());

            // A new sending thread is created per socket but started only in `run()`, after the
            // handshake succeeds.
            sendingThread = new SendingThread();

            DebugLogger.i("TBTCPConnection", "ReconnectSocket: Success");
        }
    }

    // save to sharedPreference connectionList
    private synchronized void saveConnectionList(ArrayList<IpPort> connectionList) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFERENCE_NAME + "_" + accessToken.getTbId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the list as a Gson JSON string under `CONNECTION_LIST`, the format
        // `loadConnectionList` parses back.
        String connectionListStr = gson.toJson(connectionList);
        editor.putString(CONNECTION_LIST, connectionListStr);
        editor.commit();
    }

    private boolean sendHeartBeat() {
        // Ticks that fire while the connection should not run do nothing.
        if (!isConnectionShouldRun.get()) {
            return false;
        }

        // Trace with no heartbeats received: the ticks at 0, 15 and 30 s send and raise the
        // counter to 1, 2 and 3; at 45 s the counter 3 > 2 triggers the timeout.
        if (heartBeatCounter > MAX_HEARTBEAT_LOSS) {
            heartBeatTimeout();
            heartBeatCounter = 0;
            return false;
        } else {
            boolean writeResult = false;
            try {
                if (sendingThread != null) {
                    // `writeData` returns false until `startThread` has run; exceptions here,
                    // including `TBConnectionError`, only leave `writeResult` false.
                    writeResult = sendingThread.writeData(ByteBuffer.wrap(HEART_BEAT));
                }
            } catch (Exception e) {

            }
            if (!writeResult) {
                DebugLogger.w("Heartbeat", "Send Heartbeat: Fail @ Counter: " + heartBeatCounter + "/" + MAX_HEARTBEAT_LOSS);
            } else {
                DebugLogger.i("Heartbeat", "Send Heartbeat: Success");
            }
            // The counter rises even when the write fails; only a received heartbeat resets it.
            heartBeatCounter++;
            return writeResult;
        }
    }

    /**
     * Queue a TCP packet for sending
     *
     * @param packet
     */
    private void sendPacket(TBTCPPacket packet) {
        if (packet == null) {
            DebugLogger.e("TBTCPConnection", "Send Error: Trying to send a null TBTCPPacket.");
        }
        // Adds under the queue's monitor and wakes the sending thread waiting in `run()`.
        synchronized (sendQueue) {
            sendQueue.add(packet);
            sendQueue.notifyAll();
        }
    }

    /**
     * One instance per socket. It drains `sendQueue` in `run()`, and its `synchronized (this)`
     * blocks serialize all socket writes from the handshake, the heartbeat timer and its own loop.
     */
    class SendingThread extends Thread {
        private AtomicBoolean isRunning = new AtomicBoolean();

        public SendingThread() {}

        /**
         * Writes regardless of `isRunning`, which lets `handshake()` write before the thread has
         * been started.
         */
        private boolean forceWriteData(ByteBuffer data) {
            if (data == null) {
                DebugLogger.e("TBTCPConnection", "Send Error: Data is null while trying to write data.");
                return false;
            }

            synchronized (this) {
                if (!data.hasRemaining()) {
                    return false;
                }

                // `array()` returns the whole backing array, not just position to limit, so
                // callers must pass buffers whose array holds exactly the bytes to send.
                byte[] dataBuff = data.array();
                try {
                    DebugLogger.i("TBTCPConnection", "Force send: " + dataBuff.length + " bytes");
                    socketOutputStream.write(dataBuff);
                    socketOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLogger.e("TBTCPConnection", "Send Error: Exception when writing to outputStream.");
                    return false;
                }

                return true;
            }
        }

        /**
         * Returns false when not running, for null or empty data, or on a write error after the
         * thread was closed.
         */
        private boolean writeData(ByteBuffer data) throws TBConnectionError {
            if (data == null) {
                DebugLogger.e("TBTCPConnection", "Send Error: Data is null while trying to write data.");
                return false;
            }

            if (!isRunning.get()) {
                return false;
            }

            synchronized (this) {
                if (!data.hasRemaining()) {
                    return false;
                }

                byte[] dataBuff = data.array();
                try {
                    socketOutputStream.write(dataBuff);
                    socketOutputStream.flush();
                    DebugLogger.i("TBTCPConnection", "Send: " + dataBuff.length + " bytes");
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLogger.e("TBTCPConnection", "Send Error: Exception when writing to outputStream.");
                    // A write error raises error 105 only while still running; after
                    // `closeThread()` it just returns false.
                    if (isRunning.get()) {
                        throw new TBConnectionError(105);
                    }
                    return false;
                }

                return true;
            }
        }

        // Does nothing.
        public void flushAndCloseThread() {
        }

        /**
         * Holding the queue's monitor while clearing `isRunning` and notifying ensures a thread
         * waiting in `run()` wakes and sees the flag.
         */
        public void closeThread() {
            DebugLogger.i("TBTCPConnection", "SendingThread close.");
            synchronized (TBTCPConnection.this.sendQueue) {
                isRunning.set(false);
                TBTCPConnection.this.sendQueue.notifyAll();
                interrupt();
            }
        }

        @Override
        public void run() {
            // Exits once `closeThread()` clears `isRunning` or interrupts the thread.
            while (isRunning.get() && !isInterrupted()) {
                ByteBuffer byteBuffer;
                synchronized (TBTCPConnection.this.sendQueue) {
                    if (TBTCPConnection.this.sendQueue.isEmpty()) {
                        try {
                            // Waits only when the queue is empty; an interrupt restores the
                            // interrupt flag so the loop condition ends the thread.
                            TBTCPConnection.this.sendQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                    // A wake-up from `closeThread()` finds the queue still empty, so this goes
                    // back to the loop check, which then exits.
                    if (TBTCPConnection.this.sendQueue.isEmpty()) {
                        continue;
                    }
                    TBBasePacket packet = TBTCPConnection.this.sendQueue.poll();
                    // The packet is converted while the lock is held, and the write happens
                    // outside it so producers are not blocked by socket I/O.
                    byteBuffer = packet.toByteBuffer();
                }
                try {
                    // Write errors are only logged; the thread keeps draining until closed, and
                    // the main loop detects broken sockets through its reads.
                    writeData(byteBuffer);
                } catch (Exception e) {
                    DebugLogger.w("TBTCPConnection", "Sending Thread write data fail: " + e.getMessage());
                }
            }
        }

        public void startThread() {
            DebugLogger.i("TBTCPConnection", "SendingThread start.");
            isRunning.set(true);
            this.start();
        }
    }

    private void setSocketAddress(String ip, int port) {
        socketAddress = new InetSocketAddress(ip, port);
    }

    /**
     * Cancels any existing timer first, so at most one heartbeat timer exists; the first heartbeat
     * is sent immediately (delay 0).
     */
    private void startHeartBeat() {
        stopHeartBeat();
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new HeartbeatTimerTask(), 0, HEARTBEAT_INTERVAL);
        DebugLogger.i("Heartbeat", "Heartbeat Start with interval: " + HEARTBEAT_INTERVAL);
    }

    private void stopHeartBeat() {
        if (heartbeatTimer != null) {
            // A cancelled `java.util.Timer` cannot be reused, so a new one is created on each
            // start.
            heartbeatTimer.cancel();
            heartbeatTimer = null;
            DebugLogger.i("Heartbeat", "Heartbeat Stop.");
        }
    }

    public void cancelScheduledReconnect() {
        DebugLogger.i("TBTCPConnection", "Cancel Schedule Reconnect.");
        AlarmTimerService.getInstance(applicationContext).cancelScheduledAlarm(this, ALARM_ID_RECONNECT);
    }

    @Override
    public void close(Exception error) {
        if (!isOpen.get()) {
            DebugLogger.w("TBTCPConnection", "Close error: Connection already closed.");
            return;
        }
        pendingReconnect.set(false);
        isSkipNextReconnectSocket.set(false);
        isConnectionShouldRun.set(false);
        stop();
        // Interrupt plus notify wakes the main thread whether it is blocked in a read or waiting
        // on `mainThreadErrorLock`.
        if (mainThread != null) {
            mainThread.interrupt();
            synchronized (mainThreadErrorLock) {
                mainThreadErrorLock.notify();
            }
        }
        // Cleared last, so the main loop's `isOpened()` check ends it on its next pass.
        isOpen.set(false);

        DebugLogger.w("TBTCPConnection", "Connection Closed.");
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public TBTCPConnectionConfigure getConnectionConfigure() {
        return connectionConfigure;
    }

    @Override
    public boolean isOpened() {
        return isOpen.get();
    }

    @Override
    public void onHandshakeTimeout() {
        DebugLogger.w("TBTCPConnection", "HandShake Timeout.");
        stop();
    }

    @Override
    public void onMessageDecoded(TBBaseMessage message) {
        DebugLogger.i("TBTCPConnection", "Message Received: " + (int) message.getDataType() +
                "/" + message.getId() +
                "/" + message.getLocalMsgId() +
                "/" + message.getSenderId() +
                "/" + message.getReceiverId() +
                "/" + message.getBatchSize() +
                "/" + message.getBatchToken());
        dispatchMessage(message);
    }

    @Override
    public void onTimerEvent(int alarmId) {
        // Only `ALARM_ID_RECONNECT` is handled; other ids are ignored.
        switch (alarmId) {
            case ALARM_ID_RECONNECT:
                reconnect();
                break;
        }
    }

    @Override
    public void reconnect() {
        DebugLogger.i("TBTCPConnection", "Reconnect.");
        // When the connection is opened, wake up the main thread to reconnect.
        if (isOpened()) {
            stop();
            isConnectionShouldRun.set(true);
            pendingReconnect.set(true);
            synchronized (mainThreadErrorLock) {
                mainThreadErrorLock.notify();
            }
        } else {
            close(null);
        }
    }

    @Override
    public void run() {
        while (isOpened() && isConnectionShouldRun.get()) {
            if (pendingReconnect.get()) {
                if (isConnectionShouldRun.get()) {
                    // CONNECTING
                    updateConnectionState(ConnectionState.CONNECTING, null);
                    try {
                        reconnectSocket();
                    } catch (Exception e) {
                        if (e instanceof TBConnectionError) {
                            TBConnectionError connectionError = (TBConnectionError) e;
                            connectionError.getErrorCode();
                            pendingReconnect.set(false);
                            isConnectionShouldRun.set(false);
                            DebugLogger.e("TBTCPConnection", "ConnectionState: reconnectSocket Fail: " + connectionError.getErrorCode());
                        } else {
                            pendingReconnect.set(false);
                            isConnectionShouldRun.set(false);
                            DebugLogger.e("TBTCPConnection", "ConnectionState: reconnectSocket Fail: " + e.getMessage());
                        }
                        // DISCONNECTED
                        updateConnectionState(ConnectionState.DISCONNECTED, e);
                    }
                }

                // Skipped when `reconnectSocket` failed, because that failure cleared
                // `isConnectionShouldRun`.
                if (isConnectionShouldRun.get()) {
                    // The retry-same-entry request is used up once a socket has been opened.
                    isSkipNextReconnectSocket.set(false);
                    try {
                        handshake();
                        pendingReconnect.set(false);
                        // The sending thread and heartbeat start only after a finished handshake,
                        // so no queued packets are written before it.
                        sendingThread.startThread();
                        startHeartBeat();
                        // CONNECTED
                        updateConnectionState(ConnectionState.CONNECTED, null);
                    } catch (Exception e) {
                        if (e instanceof TBConnectionError) {
                            TBConnectionError connectionError = (TBConnectionError) e;
                            connectionError.getErrorCode();
                            pendingReconnect.set(false);
                            isConnectionShouldRun.set(false);
                            DebugLogger.e("TBTCPConnection", "ConnectionState: handshake Fail: " + connectionError.getErrorCode());
                        } else {
                            pendingReconnect.set(false);
                            isConnectionShouldRun.set(false);
                            DebugLogger.e("TBTCPConnection", "ConnectionState: handshake Fail: " + e.getMessage());
                        }

                        // DISCONNECTED
                        updateConnectionState(ConnectionState.DISCONNECTED, e);
                    }
                }
            }

            if (isConnectionShouldRun.get()) {
                if (!pendingReconnect.get()) {
                    try {
                        read();
                    } catch (Exception e) {
                        if (e instanceof TBConnectionError) {
                            TBConnectionError connectionError = (TBConnectionError) e;
                            // Code 104 comes from `read()` on an IOException or end of stream.
                            // While still meant to run, it reconnects at once to the same entry
                            // instead of waiting for the alarm.
                            if(connectionError.getErrorCode() == 104) {
                                if(isConnectionShouldRun.get()) {
                                    stop();
                                    pendingReconnect.set(true);
                                    isSkipNextReconnectSocket.set(true);
                                    isConnectionShouldRun.set(true);
                                }
                            } else {
                                pendingReconnect.set(false);
                                isConnectionShouldRun.set(false);
                            }
                            DebugLogger.e("TBTCPConnection", "ConnectionState: read Fail: " + connectionError.getErrorCode());
                        } else {
                            pendingReconnect.set(false);
                            isConnectionShouldRun.set(false);
                            DebugLogger.e("TBTCPConnection", "ConnectionState: read Fail: " + e.getMessage());
                        }
                        // DISCONNECTED
                        updateConnectionState(ConnectionState.DISCONNECTED, e);
                    }
                }
            } else {
                // Schedule Reconnect and wait to be woken up
                scheduleReconnect();
                synchronized (mainThreadErrorLock) {
                    try {
                        mainThreadErrorLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached once the connection is closed or `isConnectionShouldRun` is false after a
        // wake-up.
        updateConnectionState(ConnectionState.DISCONNECTED, null);
        synchronized (mainThreadLock) {
            DebugLogger.i("TBTCPConnection", "Connection loop exit. Stop the connection.");
            // `close` returns early with a warning when it has already run; either way the
            // connection ends up closed.
            close(null);
            mainThread = null;
            // Releases a `start()` call that is waiting for this loop to finish.
            mainThreadLock.notifyAll();
        }
    }

    public void scheduleReconnect() {
        // The delay range depends on `isInBackground()` at scheduling time; the alarm is created
        // with `false` as its last argument.
        int reconnectInterval = generateReconnectInterval();
        DebugLogger.i("TBTCPConnection", "Schedule Reconnect with Interval: " + reconnectInterval);
        AlarmTimerService alarmTimerService = AlarmTimerService.getInstance(applicationContext);
        alarmTimerService.scheduleAlarm(this, ALARM_ID_RECONNECT, reconnectInterval, false);
    }

    @Override
    public void sendMessage(TBBaseMessage message) {
        // A closed or unconnected state is only logged; the packets are still queued and wait for
        // the sending thread.
        if (!isOpened()) {
            DebugLogger.e("TBTCPConnection", "Try to send message when Connection is Closed");
        }
        if(!isConnected()) {
            DebugLogger.w("TBTCPConnection", "Try to send message when Connection is not Connected");
        }

        DebugLogger.i("TBTCPConnection", "TCP send message: "
                + message.getId()
                + "/" + message.getLocalMsgId()
                + "/" + message.getSenderId()
                + "/" + message.getReceiverId()
                + "/" + message.getCreateDate().getTime());

        // One message may become several packets, and they are queued together in order.
        List<TBTCPPacket> tcpPackets = TBMessageEncoder.encodeMessageToPackets(message);
        sendPackets(tcpPackets);
    }

    /**
     * Set the reconnect interval (millisecond) of the application backgrounded.
     *
     * @param min
     * @param max
     */
    public void setBackgroundReconnectInterval(int min, int max) {
        // Values of 0 or less keep the current bound, except that max is raised to min when it
        // would fall below it. If the connection is open but disconnected,
        // a reconnect is scheduled again with the new range.
        if (min > 0) {
            MIN_RECONNECT_BG_RETRY_DELAY = min;
        }
        if (max > 0) {
            MAX_RECONNECT_BG_RETRY_DELAY = max;
        }
        if (MAX_RECONNECT_BG_RETRY_DELAY < MIN_RECONNECT_BG_RETRY_DELAY) {
            MAX_RECONNECT_BG_RETRY_DELAY = MIN_RECONNECT_BG_RETRY_DELAY;
        }

        if (isOpened() && getConnectionState() == ConnectionState.DISCONNECTED) {
            scheduleReconnect();
        }
    }

    public void setConnectionConfigure(TBTCPConnectionConfigure connectionConfigure) {
        this.connectionConfigure = connectionConfigure;
    }

    /**
     * Set the reconnect interval (millisecond) of the application foregrounded.
     *
     * @param min
     * @param max
     */
    public void setForegroundReconnectInterval(int min, int max) {
        // Same rules as the background setter: non-positive values keep the current bound.
        // Example: `setForegroundReconnectInterval(8000, 0)` with the default max of 5000 raises
        // max to 8000.
        if (min > 0) {
            MIN_RECONNECT_FG_RETRY_DELAY = min;
        }
        if (max > 0) {
            MAX_RECONNECT_FG_RETRY_DELAY = max;
        }
        if (MAX_RECONNECT_FG_RETRY_DELAY < MIN_RECONNECT_FG_RETRY_DELAY) {
            MAX_RECONNECT_FG_RETRY_DELAY = MIN_RECONNECT_FG_RETRY_DELAY;
        }

        if (isOpened() && getConnectionState() == ConnectionState.DISCONNECTED) {
            scheduleReconnect();
        }
    }

    @Override
    public void setInBackground(boolean isInBackground) {
        super.setInBackground(isInBackground);

        // Schedules a reconnect using the range for the new foreground or background state while
        // the connection is open but disconnected.
        if (isOpened() && getConnectionState() == ConnectionState.DISCONNECTED) {
            scheduleReconnect();
        }
    }

    @Override
    public void start() {
        // A second `start()` while open does nothing; after `close()` it may be called again.
        if (isOpen.get()) {
            DebugLogger.i("TBTCPConnection", "Start Error: Connection already started.");
            return;
        }
        // Both run flags are set so the new main loop connects on its first pass.
        isConnectionShouldRun.set(true);
        pendingReconnect.set(true);
        isSkipNextReconnectSocket.set(false);
        synchronized (mainThreadLock) {
            // When a previous main loop is still running, this waits until its exit path clears
            // `mainThread` and notifies.
            if (mainThread != null) {
                try {
                    mainThreadLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mainThread = null;
        }
        // `isOpen` is set before the thread starts, because `run()` exits at once when
        // `isOpened()` is false.
        synchronized (this) {
            isOpen.set(true);
            mainThread = new Thread(this);
            mainThread.start();
        }
        DebugLogger.i("TBTCPConnection", "Connection sStarted.");
    }

    @Override
    public void stop() {
        /* Handshake */
        if (handshakeHandler != null) {
            handshakeHandler.stopHandShake();
        }
        /* Stop HeartBeat */
        stopHeartBeat();
        /* Cancel Scheduled Reconnect */
        cancelScheduledReconnect();
        /* Stop SendingThread */
        if (sendingThread != null) {
            sendingThread.closeThread();
            sendingThread = null;
        }
        // Packets not yet written are discarded here, together with the old sending thread.
        sendQueue.clear();
        if (socket != null) {
            synchronized (socket) {
                // Shutting down input and output is done only for non-SSL sockets; closing the
                // streams and the socket happens in both cases.
                if (!connectionConfigure.isSSLEnabled()) {
                    try {
                        socket.getSocket().shutdownInput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socketInputStream != null) {
                    try {
                        socketInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        socketInputStream = null;
                    }
                }
                if (!connectionConfigure.isSSLEnabled()) {
                    try {
                        socket.getSocket().shutdownOutput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socketOutputStream != null) {
                    try {
                        socketOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        socketOutputStream = null;
                    }
                }
                try {
                    // Closing the socket also makes a read blocked in the main thread fail, which
                    // the loop handles as a read error.
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    socket = null;
                }
            }
        }
        DebugLogger.i("TBTCPConnection", "Connection Stoped.");
    }

    private void sendPackets(List<TBTCPPacket> tcpPackets) {
        // An empty or null list is logged here before the packets are queued.
        if (tcpPackets == null || tcpPackets.size() == 0) {
            DebugLogger.e("TBTCPConnection", "Send Error: Trying to send an empty(null/size == 0) list of TBTCPPacket(s).");
        }
        // All packets are added in one locked step, so packets from different messages are not
        // interleaved, and the sending thread is woken once.
        synchronized (sendQueue) {
            sendQueue.addAll(tcpPackets);
            sendQueue.notifyAll();
        }
    }
}
