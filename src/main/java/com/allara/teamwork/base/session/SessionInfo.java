/*
 * Bundles one session's identity, credentials, token, host, SSL flag and list of IpPort endpoints
 * in a Gson-serializable form. Both constructors assign the fields directly. The one without comId
 * leaves it null. Only username and password can change after construction. getToken reads through
 * the held AccessToken and returns null when there is none.
 */
package com.allara.teamwork.base.session;

import com.google.gson.annotations.SerializedName;
import com.allara.teamwork.base.connection.IpPort;

import java.util.ArrayList;

public class SessionInfo {
    @SerializedName("tbId")
    private int tbId;

    @SerializedName("appKey")
    private String appKey;

    @SerializedName("accessToken")
    private AccessToken accessToken;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("comId")
    private String comId;

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("host")
    private String host;

    @SerializedName("isSSLEnable")
    private boolean isSSLEnable;

    /**
     * The list passed in is stored and returned as is, not copied.
     */
    @SerializedName("connectionList")
    private ArrayList<IpPort> connectionList;            //list of connections

    public SessionInfo(int tbId, String appKey, String comId, AccessToken accessToken, String username, String password, String authToken, String host, boolean isSSLEnable, ArrayList<IpPort> connectionList) {
        this.tbId = tbId;
        this.appKey = appKey;
        this.comId = comId;
        this.accessToken = accessToken;
        this.username = username;
        this.password = password;
        this.authToken = authToken;
        this.host = host;
        this.isSSLEnable = isSSLEnable;
        this.connectionList = connectionList;
    }

    /**
     * Same as the full constructor except that comId stays null.
     */
    public SessionInfo(int tbId, String appKey, AccessToken accessToken, String username, String password, String authToken, String host, boolean isSSLEnable, ArrayList<IpPort> connectionList) {
        this.tbId = tbId;
        this.appKey = appKey;
        this.accessToken = accessToken;
        this.username = username;
        this.password = password;
        this.authToken = authToken;
        this.host = host;
        this.isSSLEnable = isSSLEnable;
        this.connectionList = connectionList;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getComId() {
        return comId;
    }

    public ArrayList<IpPort> getConnectionList() {
        return connectionList;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public int getTbId() {
        return tbId;
    }

    public String getToken() {
        // A null accessToken yields a null token instead of throwing.
        if(accessToken != null)
            return accessToken.getToken();
        return null;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isSSLEnable() {
        return isSSLEnable;
    }
}
