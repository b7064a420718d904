/*
 * Keeps one process-wide implementation of each SSL callback interface in static fields. Both
 * start as null until a setter runs, and each setter replaces the earlier value, so readers must
 * handle null.
 */
package com.allara.teamwork.base.ssl;

public class SSLController {
    private static HttpConnectionSSLInterface httpConnectionSSLInterface = null;

    private static SSLContextSSLInterface sslContextSSLInterface = null;

    public static HttpConnectionSSLInterface getHttpConnectionSSLInterface() {
        return httpConnectionSSLInterface;
    }

    public static SSLContextSSLInterface getSslContextSSLInterface() {
        return sslContextSSLInterface;
    }

    public static void setHttpConnectionSSLInterface(HttpConnectionSSLInterface httpConnectionSSLInterface) {
        SSLController.httpConnectionSSLInterface = httpConnectionSSLInterface;
    }

    public static void setSslContextSSLInterface(SSLContextSSLInterface sslContextSSLInterface) {
        SSLController.sslContextSSLInterface = sslContextSSLInterface;
    }
}
