/*
 * Contract for factories that build HTTP server sockets, with or without extra properties.
 * ProgressHttpSocketFactory loads an implementation by class name and calls the variant that takes
 * properties.
 */
package progress.message.net.http;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;

public interface IHttpServerSocketFactory {
	
    public ProgressServerSocket createProgressServerSocket(
    		Principal subjectThatThisServerSocketWillBeUsedFor, 
    		int portNumber, 
    		int backlog, 
    		ProgressInetAddress bindAddr) throws IOException;
    
	public ProgressServerSocket createProgressServerSocket(
			Principal subjectThatThisServerSocketWillBeUsedFor,
			int portNumber, 
			int backlog, 
			ProgressInetAddress bindAddr, 
			Properties properties)
	throws IOException;

}
