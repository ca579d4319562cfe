package progress.message.net.http;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.ProgressHttpSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * ProgressHttpSocketFactory.
 * 
 * Just has the job of producing the expanded ProgressHttpSocket.
 *
 */
public final class ProgressHttpSocketFactory extends ProgressSocketFactory
{
	/**
	 * The server socket factory class, loaded by reflection.
	 */
	private static final String SERVER_SOCKET_FACTORY_CLASS =
		"progress.message.net.http.server.HttpServerSocketFactory";

	/**
	 * Returns a http specific ProgressServerSocket
	 * @param subjectThatThisServerSocketWillBeUsedFor
	 * @param portNumber
	 * @param backlog
	 * @param bindAddr
	 * @param properties
	 * @return a http specific ProgressServerSocket
	 * @throws IOException
	 */
	@Override
	public final ProgressServerSocket createProgressServerSocket(
			Principal subjectThatThisServerSocketWillBeUsedFor, 
			int portNumber, 
			int backlog, 
			ProgressInetAddress bindAddr,
			Properties properties) throws IOException 
	{
        // The server side is loaded by name, so this class compiles and runs without the server
        // classes on the classpath.
        IHttpServerSocketFactory factory = null;

		try { 
			Class c = Class.forName (SERVER_SOCKET_FACTORY_CLASS);
			factory = (IHttpServerSocketFactory)c.newInstance ();
        }
        catch (Exception e) {
			// Any load or instantiation failure becomes a message-less IOException and its cause
			// is dropped.
			throw new IOException(); 
        }

        // Always true after a successful cast; the null return below cannot be reached.
        if (null != factory) {
            return factory.createProgressServerSocket (
            		subjectThatThisServerSocketWillBeUsedFor,
					portNumber, backlog, bindAddr, properties);
        }
        return null;
	}	
	
	/**
	 * Returns a Http specific ProgressSocket
	 * @param subjectThatThisSocketWillBeUsedFor
	 * @param hostname
	 * @param portNumber
	 * @param properties
	 * @param pConfig
	 * @return a Http specific ProgressSocket
	 * @throws IOException
	 */
	@Override
	public final ProgressSocket createProgressSocket(
			Principal subjectThatThisSocketWillBeUsedFor,
			String hostname,
			int portNumber,
			Object properties,
			IHttpProxyConfig pConfig
		) throws IOException
	{
		// The Principal is passed through but not used by the HTTP socket.
		return new ProgressHttpSocket(subjectThatThisSocketWillBeUsedFor,
                                      hostname, portNumber, properties, pConfig);
    }
}
