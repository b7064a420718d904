/*
 * Opens a TLS connection behind TBSocket. The constructor builds a TLS context, creates the socket
 * and already connects it over TCP. connect then runs the handshake and checks that the server
 * certificate matches the host name. It uses the platform's endpoint check on Android API 24 and
 * up, and the default hostname verifier below that.
 */
package com.allara.teamwork.base.connection.socket;

import android.content.Context;
import android.os.Build;

import com.allara.teamwork.base.Utils.DebugLogger;
import com.allara.teamwork.base.ssl.SSLController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TBSSLSocket implements TBSocket{
	
	SSLSocket sslSocket;
	SocketAddress address;
	
	public TBSSLSocket(Context context, SocketAddress address) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		this.address = address;
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// When SSLController supplies an initializer, it sets up the context with the Android
		// context; otherwise the default key and trust managers are used.
		if(SSLController.getSslContextSSLInterface() != null){
			SSLController.getSslContextSSLInterface().init(context, sslContext);
		}else{
			sslContext.init(null, null, new SecureRandom());
		}
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
		// The address must be an InetSocketAddress, or this cast throws ClassCastException.
		InetSocketAddress inetAddress = (InetSocketAddress)address; 
		// Creating the socket from an address and port connects it at once, so the TCP connection
		// exists before connect is called.
		this.sslSocket = (SSLSocket)(sslSocketFactory.createSocket(inetAddress.getAddress(), inetAddress.getPort()));
		sslSocket.setTcpNoDelay(true);
	}

	@Override
	public void close() throws IOException {
		sslSocket.close();
	}

	@Override
	public void connect() throws IOException {
		DebugLogger.i("TBSSLSocket", "SSLSocket start handshake");
        // Each call adds another listener, which only logs the negotiated cipher suite.
        sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
			
			@Override
			public void handshakeCompleted(HandshakeCompletedEvent event) {
				DebugLogger.i("TBSSLSocket", "SSLSocket handshake complete: \n" + event.getCipherSuite());
				
			}
		});
        // getHostString gives the name as it was given, without a reverse lookup, for the host
        // check below.
        String host = ((InetSocketAddress)address).getHostString();
        if(Build.VERSION.SDK_INT >= 24){
        	// The trust manager checks the certificate against the host during the handshake.
        	SSLParameters parameters = sslSocket.getSSLParameters();
        	parameters.setEndpointIdentificationAlgorithm("HTTPS");
        	sslSocket.setSSLParameters(parameters);
        }
        sslSocket.startHandshake();
        // Below API 24 the host check happens after the handshake; on a mismatch the socket is
        // closed before throwing.
        if(Build.VERSION.SDK_INT < 24 && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())){
        	sslSocket.close();
        	throw new SSLPeerUnverifiedException("Certificate does not match host " + host);
        }
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return sslSocket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return sslSocket.getOutputStream();
	}

	@Override
	public Socket getSocket() {
		return sslSocket;
	}

}
