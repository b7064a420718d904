/*
 * Callback contract given a Context and an SSLContext.
 */
package com.allara.teamwork.base.ssl;

import android.content.Context;

import javax.net.ssl.SSLContext;

public interface SSLContextSSLInterface {
    void init(Context context, SSLContext sslContext);
}
