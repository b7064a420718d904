/*
 * Bridges a Flutter app to a TCP messaging session and to a legacy-data migration on Android. A
 * single method channel sends each call by name to onMethodCall, and three event channels carry
 * connection state, incoming messages and migration progress back to Dart through stream handlers
 * that the plugin instance holds. startTBConnection builds a TeamworkApplication and registers the
 * plugin as its connection and message listener, so onStateChanged and onMessageReceived feed
 * those streams until teardownSession drops the application. Until a start has created the
 * application, send, reconnect, close and foreground-ack calls do nothing and still reply true.
 * Migration and cleanup run inside onMethodCall and finish before their reply is sent.
 */
package com.allara.teamworkchannelplugin

import android.app.Application
import android.os.Build
import android.support.v4.app.NotificationManagerCompat
import com.allara.teamwork.base.Utils.DebugLogger
import com.allara.teamwork.base.Utils.GeneralUtils
import com.allara.teamwork.base.connection.IpPort
import com.allara.teamwork.base.connection.TBConnection
import com.allara.teamwork.base.connection.TBConnection.ConnectionState
import com.allara.teamwork.base.connection.TBConnectionError
import com.allara.teamwork.base.connection.TBConnectionListener
import com.allara.teamwork.base.connection.TBMessageListener
import com.allara.teamwork.base.connection.TBTCPConnection
import com.allara.teamwork.base.connection.message.TBBaseMessage
import com.allara.teamwork.base.connection.message.TBDataMessage
import com.allara.teamwork.base.session.AccessToken
import com.allara.teamworkchannelplugin.migration.AppSessionHandler
import com.allara.teamworkchannelplugin.migration.ExternalStorageHelper
import com.allara.teamworkchannelplugin.migration.MigrationHandler
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.io.File
import java.math.BigInteger
import java.util.Date

/**
 * One instance is both the method-call handler and the listener for the connection it starts, so
 * the session state set by a method call is the state that filters the later connection callbacks.
 */
class TeamworkChannelPlugin(private val registrar: Registrar) : MethodCallHandler,
    TBConnectionListener, TBMessageListener {

    /**
     * Null until startTBConnection runs and null again after teardownSession; onStateChanged drops
     * all events while it is null.
     */
    private var teamworkApplication: TeamworkApplication? = null

    /**
     * Created together with the plugin so that registerWith can attach each handler to its event
     * channel before any method call arrives.
     */
    private var messageStreamHandler = MessageStreamHandler()
    private var connectionStreamHandler = ConnectionStreamHandler()
    private var migrationStreamHandler = MigrationStreamHandler()

    companion object {
        // The channel name strings form the contract with the Dart side; renaming one here cuts
        // that channel off.
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val teamworkChannelPlugin =
                TeamworkChannelPlugin(registrar)

            val methodChannel =
                MethodChannel(
                    registrar.messenger(),
                    "teamwork_channel_plugin.tbMethod"
                )
            methodChannel.setMethodCallHandler(
                teamworkChannelPlugin
            )

            //initialize custom event stream here
            val connectionEventChannel =
                EventChannel(
                    registrar.messenger(),
                    "teamwork_channel_plugin.tbConnection"
                )
            connectionEventChannel.setStreamHandler(
                teamworkChannelPlugin.connectionStreamHandler
            )

            val messageEventChannel =
                EventChannel(
                    registrar.messenger(),
                    "teamwork_channel_plugin.tbMessage"
                )
            messageEventChannel.setStreamHandler(
                teamworkChannelPlugin.messageStreamHandler
            )

            val migrationEventChannel =
                EventChannel(
                    registrar.messenger(),
                    "teamwork_channel_plugin.tbMigration"
                )
            migrationEventChannel.setStreamHandler(
                teamworkChannelPlugin.migrationStreamHandler
            )
        }
    }

    /* Override */
    override fun onStateChanged(
        connection: TBConnection,
        state: ConnectionState?,
        exception: Exception?
    ) {

        DebugLogger.i(
            "TeamworkApplication",
            "[Global Event] connection state change: " + state?.name
        )

        if (connection is TBTCPConnection) {

            // Events from a connection whose access-token tbId differs from the current session
            // are dropped; e.g. after a restart with tbId 7, a late event from the old tbId 5
            // connection is ignored.
            if (teamworkApplication == null || teamworkApplication!!.accessToken == null || teamworkApplication!!.accessToken.tbId != connection.accessToken.tbId) {
                return // ignore connection from other session.
            }

            if (state == null)
                return

            var stringState: String

            // Only connected, connecting and disconnected are reported; any other state returns
            // before a state string is sent.
            when (state) {

                ConnectionState.CONNECTED -> {
                    stringState = "CONNECTED"
                }

                ConnectionState.CONNECTING -> {
                    stringState = "CONNECTING"
                }

                ConnectionState.DISCONNECTED -> {
                    stringState = "DISCONNECTED"

                    // On a connection error the error event goes out first and the plain
                    // DISCONNECTED state change follows after the when block, so Dart receives
                    // both, in that order.
                    if (exception is TBConnectionError) {

                        // When the device is offline the connection is disconnected before the
                        // error is reported. This reads the context from the activity, not from
                        // registrar.context().
                        if (!GeneralUtils.isDeviceOnline(registrar.activity().applicationContext)) {
                            disconnectTBConnection()
                        }

                        connectionStreamHandler.sendConnectionStateError(
                            (exception as TBConnectionError).errorCode,
                            "SESSION_INVALIDATE"
                        )

                    }
                }

                else -> {
                    return
                }
            }

            connectionStreamHandler.sendConnectionStateChange(stringState)
        }
    }

    /* Override */
    override fun onMessageReceived(message: TBBaseMessage) {
        // Messages are forwarded without the tbId check that state changes get.
        messageStreamHandler.sendTBBaseMessage(message)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Yields a string such as "Android 9", built from the OS release name.
        if (call.method == "getSystemOSVersion") {
            result.success("Android " + Build.VERSION.RELEASE)
        } else {
            // Branches that send their own reply return early; every other branch falls through to
            // the shared success(true) at the end.
            when (call.method) {

                "startTBConnection" -> {
                    // Missing arguments become empty strings or a tbId of -1, and nothing here
                    // checks them before the connection starts.
                    val apiDomain = call.argument<String>("apiDomain") ?: ""
                    val appKey = call.argument<String>("appKey") ?: ""
                    val tbId = call.argument<Int>("tbId") ?: -1
                    val token = call.argument<String>("token") ?: ""
                    val appVersion = call.argument<String>("appVersion") ?: ""
                    val accessToken = AccessToken(tbId, token)
                    val connectionList = call.argument<List<Map<String, Any>>>("connectionList")
                    val connectionIpPortList = arrayListOf<IpPort>()
                    // A null connectionList yields an empty list. The port goes through toString,
                    // so 8080 and "8080" both parse, a missing port becomes 0, and a non-numeric
                    // port throws NumberFormatException.
                    connectionList?.forEach { connectionMap ->
                        val connectionIpPort = IpPort()
                        connectionIpPort.ip = connectionMap["ip"]?.toString()
                        connectionIpPort.tcpPort = connectionMap["tcp"]?.toString()?.toInt() ?: 0
                        connectionIpPortList.add(connectionIpPort)
                    }

                    // the access token is masked so that it does not end up in the log
                    DebugLogger.i(
                        "TeamworkChannelPlugin",
                        "apiDomain: $apiDomain, appKey: $appKey, tbId: $tbId, token: ***, appVersion: $appVersion, connectionList: $connectionIpPortList"
                    )

                    startTBConnection(apiDomain, appKey, accessToken, appVersion, connectionIpPortList)
                }

                "reconnectTBConnection" -> {
                    reconnectTBConnection()
                }

                "closeTBConnection" -> {
                    closeTBConnection()
                }

                "sendMessage" -> {
                    // Arguments that are not a map end the branch here, before the shared success
                    // reply.
                    val map = call.arguments as? Map<String, Any> ?: return

                    DebugLogger.i("TeamworkChannelPlugin", map.toString())

                    sendMessage(convertMapToTBBaseMessage(map))
                }

                "startMigration" -> {

                    // The start event is sent before anything is read, so Dart sees it even when
                    // listing the sessions fails.
                    migrationStreamHandler.sendMigrationEvent(MigrationStreamHandler.getOnStartMigrationEvent(null))

                    val migrationHandler = MigrationHandler(registrar.context())
                    val oldAppSession = AppSessionHandler.getOldAppSession(registrar.context())

                    val builder = StringBuilder()

                    if (oldAppSession == null) {
                        DebugLogger.i(
                            "TeamworkChannelPlugin",
                            builder.append("oldAppSession == null").toString()
                        )
                    }

                    // With no old session, 0 is passed as the tbId argument for the session
                    // lookup.
                    val tbid: Int = oldAppSession?.tbId ?: 0

                    try {
                        val sessionTbIds =
                            migrationHandler.getSessionListFromDatabaseNaming(
                                registrar.context(),
                                tbid
                            )
                        // For each session: count its messages, announce the account, tag each
                        // migrated message with the session id, then migrate. A failure inside one
                        // session sends a migration error event, but the loop goes on and that
                        // session's finish event is still sent.
                        for (sessionTbId in sessionTbIds) {
                            try {
                                val totalMsg = migrationHandler.getTotalCountOfMessage(
                                    registrar.context(),
                                    sessionTbId
                                )
                                migrationStreamHandler.sendMigrationEvent(
                                    MigrationStreamHandler.getOnStartMigrateAccountEvent(
                                        sessionTbId,
                                        totalMsg
                                    )
                                )

                                // The listener is replaced on every pass, so each message map is
                                // tagged with the session currently being migrated.
                                migrationHandler.setOnMessageListener(object :
                                    MigrationHandler.OnMessageListener {
                                    override fun onMessage(map: HashMap<String, Any>) {
                                        map["sessionTbId"] = sessionTbId
                                        migrationStreamHandler.sendMigrationEvent(
                                            MigrationStreamHandler.getMigrationMessageEvent(
                                                map
                                            )
                                        )
                                    }
                                })
                                migrationHandler.startMigration(
                                    registrar.context(),
                                    sessionTbId
                                )
                            } catch (ex: java.lang.Exception) {
                                ex.printStackTrace()
                                migrationStreamHandler.sendMigrationError(
                                    "MigrationError",
                                    "MigrationError"
                                )
                            }
                            migrationStreamHandler.sendMigrationEvent(
                                MigrationStreamHandler.getOnFinishMigrateAccountEvent(
                                    sessionTbId
                                )
                            )
                        }
                        // The overall finish event carries true even when some sessions failed.
                        // Only an exception outside the per-session catch, such as one from
                        // listing the sessions, reaches the outer catch, which returns an error
                        // and sends no finish event.
                        migrationStreamHandler.sendMigrationEvent(MigrationStreamHandler.getOnFinishMigrationEvent(true))
                        result.success(true)
                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                        result.error("MigrationError", "MigrationError", null)
                    }
                    // The reply has already been sent, so the branch must not reach the shared
                    // success at the end.
                    return
                }

                "getMigrationUserInfo" -> {
                    val userInfo = AppSessionHandler.getMigrationUserInfo(registrar.context())
                    result.success(userInfo)
                    return
                }

                "isMigrationAvailable" -> {
                    val migrationHandler = MigrationHandler(registrar.context())
                    val sessionTbIds =
                        migrationHandler.getSessionListFromDatabaseNaming(registrar.context(), -1)
                    // Passes -1 as the tbId argument, whereas startMigration and cleanupMigration
                    // pass the old session's tbId or 0.
                    result.success(sessionTbIds.size > 0)
                    return
                }

                "cleanupMigration" -> {

                    // Cleanup runs in a fixed order: the external-storage folder, then each
                    // session database, then the stored old session, then the finish-cleanup
                    // event; the shared success reply follows.
                    val migrationHandler = MigrationHandler(registrar.context())

                    // delete folder in sd card
                    val sdCardTalkBoxFolder =
                        File("${ExternalStorageHelper.getExternalStorageDirectory().path}/TalkBox")
                    migrationHandler.deleteRecursive(sdCardTalkBoxFolder)

                    // delete database
                    val oldAppSession = AppSessionHandler.getOldAppSession(registrar.context())
                    // The old session is read here, before the stored session is cleaned up
                    // further down, so its tbId is still available for the database lookup.
                    val sessionTbIds =
                        migrationHandler.getSessionListFromDatabaseNaming(
                            registrar.context(),
                            oldAppSession?.tbId ?: 0
                        )
                    for (sessionTbId in sessionTbIds) {
                        migrationHandler.deleteDatabase(registrar.context(), sessionTbId)
                    }

                    // delete shared preference
                    AppSessionHandler.cleanupOldAppSession(registrar.context())

                    migrationStreamHandler.sendMigrationEvent(
                        MigrationStreamHandler.getOnFinishCleanupEvent(
                            true
                        )
                    )
                }

                "getDeviceUUID" -> {
                    val deviceUUID = getDeviceUUID()
                    result.success(deviceUUID)
                    return
                }

                "getLocaleCountryName" -> {
                    val localeCountryName = getLocaleCountryName()
                    result.success(localeCountryName)
                    return
                }

                "getIMEI" -> {
                    val imei = getIMEI()
                    result.success(imei)
                    return
                }

                "getNetworkType" -> {
                    val networkType = getNetworkType()
                    result.success(networkType)
                    return
                }

                "teardownSession" -> {
                    teardownSession()
                }

                "sendForegroundAck" -> {
                    // A missing tbId becomes -1 and is still sent as the sender of the
                    // acknowledgement.
                    val tbId: Int = call.argument<Int>("tbId") ?: -1
                    sendForegroundAck(tbId)
                }

                "cancelAllNotification" -> {
                    // Cancel all posted notification for this application.
                    cancelAllNotification()
                }

                else -> {
                    // Unknown method names reply notImplemented and skip the shared success reply.
                    result.notImplemented()
                    return
                }
            }

            result.success(true)
        }
    }

    /* private methods */

    private fun startTBConnection(
        apiDomain: String, appKey: String, accessToken: AccessToken, appVersion: String,
        connectionIpPortList: ArrayList<IpPort>
    ) {

        // Reads the Application through registrar.activity().
        val application: Application = registrar.activity().application

        val uuid: String = GeneralUtils.getUuid(registrar.context())

        // Each start replaces the stored application, and later state events are then filtered
        // against the new access token.
        teamworkApplication = TeamworkApplication(
            application,
            apiDomain,
            appKey,
            accessToken,
            uuid,
            appVersion,
            connectionIpPortList
        )

        // Both listeners are set before start(), so events raised while starting reach this
        // plugin.
        teamworkApplication?.setConnectionListener(this)
        teamworkApplication?.setMessageListener(this)

        teamworkApplication?.start()
    }

    private fun disconnectTBConnection() {
        teamworkApplication?.disconnectConnection()
    }

    private fun reconnectTBConnection() {
        teamworkApplication?.reconnectConnection()
    }

    private fun closeTBConnection() {
        teamworkApplication?.closeConnection()
    }

    private fun sendMessage(data: TBBaseMessage) {
        teamworkApplication?.sendMessage(data)
    }

    /**
     * senderId, receiverId and receiverType use hard casts, so a missing or non-Int value throws
     * here. receiverType is cut to a byte; e.g. 300 becomes 44.
     */
    private fun convertMapToTBBaseMessage(map: Map<String, Any>): TBBaseMessage {

        val tbDataMessage = TBDataMessage()
        tbDataMessage.senderId = map["senderId"] as Int
        tbDataMessage.receiverId = map["receiverId"] as Int

        var receiverType = map["receiverType"] as Int

        tbDataMessage.receiverType = receiverType.toByte()

        // use null-safe casting for the rest to prevent app crash if the value is not sent from Flutter Application
        tbDataMessage.batchToken = ((map["batchToken"] as? Number)?.toFloat() ?: 0f)
        tbDataMessage.batchSize = ((map["batchSize"] as? Number)?.toFloat() ?: 0f)
        tbDataMessage.resendType = ((map["noOfResend"] as? Number)?.toShort() ?: 0)
        // The id goes through toString, so it works for Int, Long or numeric strings; a missing id
        // turns into "null", which BigInteger rejects with NumberFormatException.
        tbDataMessage.id = BigInteger(map["id"].toString())
        // Only Int values are taken; a Dart int too large for 32 bits arrives as a Long and falls
        // back to 0 here, as it does for msgChunkNum and dataType.
        tbDataMessage.localMsgId = (map["localMsgId"] as? Int ?: 0)
        tbDataMessage.msgChunkNum = (map["msgChunkNum"] as? Int) ?: 0
        // The timestamp is read as epoch milliseconds; e.g. 1700000000000 becomes a Date in
        // November 2023. A missing timestamp throws NumberFormatException.
        tbDataMessage.createDate = Date(map["timestamp"].toString().toLong())
        tbDataMessage.dataType = (map["dataType"] as? Int ?: 0).toShort()
        // Only a byte array (a Uint8List on the Dart side) is kept as the payload; any other type
        // leaves msgData null.
        tbDataMessage.msgData = map["payload"] as? ByteArray

        return tbDataMessage
    }

    /**
     * Closes the connection. Dropping the application makes onStateChanged ignore all later
     * connection events until startTBConnection runs again.
     */
    private fun teardownSession() {
        teamworkApplication?.closeConnection()
        if (teamworkApplication != null) {
            // The service reference is cleared after the connection is closed and before the
            // application reference itself is dropped.
            if (teamworkApplication!!.teamworkService != null) {
                teamworkApplication!!.teamworkService = null
            }
        }
        if (teamworkApplication != null) {
            teamworkApplication = null
        }
    }

    // Cancel all posted notification for this application.
    private fun cancelAllNotification() {
        // Removes every notification this app has posted, including ones not created by this
        // plugin.
        NotificationManagerCompat.from(registrar.context()).cancelAll()
    }

    /**
     * Builds a fixed control message: the sender is the given session id, the time is now, the
     * data type is 0x0f, and every other field is zero or null. It goes through sendMessage, so
     * nothing is sent while no session exists.
     */
    private fun sendForegroundAck(sessionTbId: Int) {
        val tbMessage = TBDataMessage()
        tbMessage.senderId = sessionTbId
        tbMessage.receiverId = 0
        tbMessage.receiverType = 0
        tbMessage.batchToken = 0F
        tbMessage.batchSize = 0F
        tbMessage.resendType = 0
        tbMessage.id = BigInteger("0")
        tbMessage.localMsgId = 0
        tbMessage.msgChunkNum = 0
        tbMessage.createDate = Date()
        tbMessage.dataType = 0x0f    //1111
        tbMessage.msgData = null

        sendMessage(tbMessage)
    }

    private fun getDeviceUUID(): String {
        // Uses activeContext(), while startTBConnection gets the UUID with context(); whether the
        // two contexts give the same value depends on GeneralUtils.
        return GeneralUtils.getUuid(registrar.activeContext())
    }

    private fun getLocaleCountryName(): String {
        return GeneralUtils.getLocaleCountryName()
    }

    private fun getIMEI(): String {
        return GeneralUtils.getDeviceId(registrar.activeContext(), null)
    }

    /**
     * Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile data reports "Wifi".
     * A mobile connection returns the string from NetworkUtils, and any other case reports
     * "Unknown".
     */
    private fun getNetworkType(): String {

        return when {
            NetworkUtils.isConnectedWifi(registrar.context()) -> "Wifi"

            NetworkUtils.isConnectedMobile(registrar.context()) -> {
                NetworkUtils.getNetworkType(registrar.context())
            }

            else -> "Unknown"
        }
    }
}
