/*
 * Declares the two operations that one transport supplies: a server socket bound to a port, an
 * address and a backlog, and a client socket to a host and port, which may go through an HTTP
 * proxy.
 */
package progress.message.net;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Makes the client and server sockets of one transport.
 */
public abstract class ProgressSocketFactory {

	public abstract ProgressServerSocket createProgressServerSocket(
			Principal subjectThatThisServerSocketWillBeUsedFor,
			int portNumber,
			int backlog,
			ProgressInetAddress bindAddr,
			Properties properties) throws IOException;

	public abstract ProgressSocket createProgressSocket(
			Principal subjectThatThisSocketWillBeUsedFor,
			String hostname,
			int portNumber,
			Object properties,
			IHttpProxyConfig pConfig) throws IOException;
}
