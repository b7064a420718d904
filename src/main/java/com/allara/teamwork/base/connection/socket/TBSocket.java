/*
 * Common interface that lets callers connect, read, write and close either a plain or a TLS socket
 * the same way.
 */
package com.allara.teamwork.base.connection.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface TBSocket {
	
	void close() throws IOException;
	
	void connect() throws IOException;
	
	InputStream getInputStream() throws IOException;
	
	OutputStream getOutputStream() throws IOException;
	
	Socket getSocket();
	
}
