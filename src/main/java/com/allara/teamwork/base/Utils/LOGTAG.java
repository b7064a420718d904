/*
 * Holds string constants whose values match their field names exactly, grouped by blank lines into
 * four sets. Referring to these fields keeps each string spelled the same in every class that uses
 * it.
 */
package com.allara.teamwork.base.Utils;

public class LOGTAG {
    public final static String TeamworkApiHelper = "TeamworkApiHelper";

    public final static String TeamworkLoginClient = "TeamworkLoginClient";
    public final static String TeamworkService = "TeamworkService";
    public final static String TBSSLSocket = "TBSSLSocket";
    public final static String TBTCPSSLHandShakeStrategy = "TBTCPSSLHandShakeStrategy";

    public final static String TBConnection = "TBConnection";
    public final static String TBTCPConnection = "TBTCPConnection";
    public final static String TBBaseMessage = "TBBaseMessage";
    public final static String SessionData = "SessionData";

    public final static String Handshake = "Handshake";
    public final static String Heartbeat = "Heartbeat";
    public final static String TBMessageDecoder = "TBMessageDecoder";
    public final static String TBDataMessage = "TBDataMessage";
}
