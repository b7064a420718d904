/*
 * Callback contract given an HttpURLConnection to wrap.
 */
package com.allara.teamwork.base.ssl;

import java.net.HttpURLConnection;

public interface HttpConnectionSSLInterface {
    void wrap(HttpURLConnection connection);
}
