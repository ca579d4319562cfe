/*
 * Creates EVS-backed client and server sockets from a transport name, an address and properties. A
 * static initializer installs the link interceptor before either factory method can run. Each
 * method builds an EVSNetworkLinkConfig, asks EvsNetworkLinkFactory for a link of the config's
 * type, and wraps that link. Client sockets are connected before they are returned.
 * EEvsIOExceptions are turned into IOExceptions by handleException.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;

import java.applet.Applet;
import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

public class ProgressEvsSocketFactory {

	static {
		// This is a static field on the link class, so one interceptor is shared by all links. It
		// is assigned once, when this factory class is initialized.
		EvsNetworkLink.LINK_INTERCEPTOR=ProgressEvsLinkInterceptor.getInstance();
	}
	public static final ProgressSocket createProgressSocket(
			String transport,
			Principal forClientOfBlackbird, 
			String host, 
			int port, 
			Object properties,
			IHttpProxyConfig pConfig) throws IOException {
		
		INetworkLinkConfig config=null;
		// Applet properties are read as applet parameters. Any other value is cast to Hashtable:
		// null passes the cast, and a non-Hashtable object throws ClassCastException.
		if(properties instanceof Applet)
			config=new EVSNetworkLinkConfig(transport,host,port,((Applet)properties),pConfig);
		else
			config=new EVSNetworkLinkConfig(transport,host,port,(Hashtable)properties,pConfig);
		
		try {
			IEvsNetworkLink link=EvsNetworkLinkFactory.create(config.getLinkType(),1,null,config);
			ProgressEvsSocket ret=new ProgressEvsSocket(link,config);
			try {
				ret.connect();
			} catch(IOException ioe){
				// The half-open socket is closed before the connect failure is rethrown. If close
				// itself throws, that exception propagates instead of ioe.
				ret.close();
				throw ioe;
			}
			return ret;
		} catch(EEvsIOException ex) {
			throw handleException(ex);
		}
	}
	public static ProgressServerSocket createProgressServerSocket(
			String transport,
			Principal subjectThatThisServerSocketWillBeUsedFor, 
			int portNumber, 
			int backlog, 
			ProgressInetAddress bindAddr, 
			Properties properties) throws IOException {

		INetworkLinkConfig config=new EVSNetworkLinkConfig(transport,bindAddr,portNumber,backlog,properties);
		try {
			return new ProgressEvsServerSocket(EvsNetworkLinkFactory.create(config.getLinkType(),0,null,config),config);
		} catch(EEvsIOException ex) {
			throw handleException(ex);
		}
	}
	/**
	 * An IOException cause is thrown from here directly. Otherwise a wrapping IOException is
	 * returned, so callers write "throw handleException(ex)" and both paths end in a throw.
	 */
	private static IOException handleException(EEvsIOException ex) throws IOException {
		Exception e=ex.getExtendedException();
		if(e!=null&&e instanceof IOException) {
			throw (IOException)e;
		} else {
			IOException ioe=new IOException(ex.getMessage());
			ioe.initCause(ex);
			return ioe;
		}
	}
}
