/*
 * Wraps a plain TCP socket behind TBSocket: the constructor only stores the address and makes an
 * unconnected socket, and connect opens it.
 */
package com.allara.teamwork.base.connection.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class TBBaseSocket implements TBSocket {
	
	Socket socket;
	SocketAddress address;
	
	public TBBaseSocket(SocketAddress address) {
		this.address = address;
		this.socket = new Socket();
	}

	@Override 
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public void connect() throws IOException {
		// Blocks with no timeout until the connection succeeds or throws.
		socket.connect(address);
		
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public Socket getSocket() {
		return socket;
	}

}
