/*
 * Stand-in for the broker's side of the HTTP tunnel (not shipped with this code base), which
 * ProgressHttpSocketFactory loads by name: its server socket accepts a TCP connection, reads the
 * tunnel's HTTP request, answers 200, and hands out the connection's raw byte stream.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.http.IHttpServerSocketFactory;
import progress.message.net.http.client.ProgressHttpSocket;
import progress.message.net.http.client.tunnel.HttpClientSocket;

public class HttpServerSocketFactory implements IHttpServerSocketFactory {

	public ProgressServerSocket createProgressServerSocket(Principal subject, int portNumber, int backlog,
			ProgressInetAddress bindAddr) throws IOException {
		return createProgressServerSocket(subject, portNumber, backlog, bindAddr, null);
	}

	public ProgressServerSocket createProgressServerSocket(Principal subject, int portNumber, int backlog,
			ProgressInetAddress bindAddr, Properties properties) throws IOException {
		final ServerSocket server = new ServerSocket(portNumber, backlog,
				bindAddr == null ? null : bindAddr.getInetAddress());
		return new ProgressServerSocket() {
			@Override
			public ProgressSocket accept() throws IOException {
				Socket s = server.accept();
				try {
					HttpClientSocket.readHead(s.getInputStream());
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n"
							.getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					s.close();
					throw e;
				}
				return new ProgressHttpSocket(s);
			}

			@Override
			public void close() throws IOException {
				server.close();
			}

			@Override
			public int getLocalPort() {
				return server.getLocalPort();
			}
		};
	}
}
