/*
 * Adapts a nonblocking EVS network link to the superclass socket API. Both connect and close call
 * the link's nonblocking operation in a loop until it reports done. A Selector is opened only when
 * the link reports blocking operations, reused for every later wait, and closed when the loop
 * ends. Input and output streams are created lazily over the same link, and later requests wrap
 * the current stream. Address, port and keep-alive queries go straight to the link, and toString
 * reads the config.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.strm.EvsInputStream;
import com.bradetec.blackbird.evs.nio.nwlink.strm.EvsOutputStream;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocket;

public class ProgressEvsSocket extends ProgressSocket {
	
	private static final boolean DEBUG = false;
	
	/**
	 * Every connection step, stream and address query goes through this link. It is set once by
	 * the constructor.
	 */
	IEvsNetworkLink m_link=null;
	/**
	 * Only toString reads this config.
	 */
	INetworkLinkConfig m_config=null;
	/**
	 * Stays null until the first getInputStream call. Each later call replaces it with a stream
	 * derived from it, and close() closes whichever stream is held last.
	 */
	private EvsInputStream m_is;
	private EvsOutputStream m_os;

	public ProgressEvsSocket(IEvsNetworkLink link, INetworkLinkConfig config)
			throws IOException {
		m_link=link;
		m_config=config;
	}
	/**
	 * Package-private and final. It is reached through startTransportHandshake or the factory
	 * right after construction. The loop runs until the link reports the connection complete.
	 */
	final void connect() throws IOException {
		Selector reusableSelector=null;
		try {
			SelectableNetworkLinkResult result=new SelectableNetworkLinkResult();
			while(!m_link.connect(result)) {
				// When blockingOps is zero, the loop calls connect again at once without waiting.
				if(result.blockingOps!=0) {
					// The selector is opened on the first wait only and reused on later passes, so
					// one connect opens at most one Selector.
					if(reusableSelector==null)
					reusableSelector=Selector.open();
					try {
						result.select(reusableSelector,false);
					} catch (ClosedSelectorException cse) {
						// ClosedSelectorException is unchecked. Converting it keeps the method's
						// IOException-only contract and keeps the original as the cause.
						IOException ioe=new IOException(cse.getMessage());
						ioe.initCause(cse);
						throw ioe;
					}
				}
			}
		} catch(EEvsIOException eeioe) {
			// An IOException wrapped by the link is rethrown unchanged. Any other failure becomes
			// a ConnectException, which is still an IOException to callers.
			Exception e=eeioe.getExtendedException();
			if(e!=null&&e instanceof IOException) {
				throw (IOException)e;
			} else {
				IOException ioe=new ConnectException(eeioe.getMessage());
				ioe.initCause(eeioe);
				throw ioe;
			}	
		} finally {
			// The finally runs on success and on every exception, so a selector opened here is
			// never left open. With no waits it is still null, and closeSelector does nothing.
			closeSelector(reusableSelector);
		} 		
	}
	
	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getInputStream(int, int, int)
	 */
	@Override
	public InputStream getInputStream(int maxBufferSize,int minBufferSize,int initialBufferSize) throws IOException {
		/*
		 * The first InputStream is created directly; subsequent calls derive
		 * a buffered stream from the current one.
		 */
		if(m_is==null){
			// The no-argument overload passes 0,0,0 here, so a stream requested without sizes gets
			// no buffering configured.
			m_is=new EvsInputStream(m_link,maxBufferSize,minBufferSize,initialBufferSize);
		} else {
			// m_is now refers to the derived stream, and close() will close that one.
			m_is=m_is.createBufferedStream(maxBufferSize,minBufferSize,initialBufferSize);
		}
		return m_is;
		
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getOutputStream(int, int, int)
	 */
	@Override
	public OutputStream getOutputStream(int maxBufferSize,int minBufferSize,int initialBufferSize) throws IOException {
		/*
		 * The first OutputStream is created directly; subsequent calls derive
		 * a buffered stream from the current one.
		 */
		if(m_os==null){
			m_os=new EvsOutputStream(m_link,maxBufferSize,minBufferSize,initialBufferSize);
		} else {
			m_os=m_os.createBufferedStream(maxBufferSize,minBufferSize,initialBufferSize);
		}
		return m_os;		
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		//Don't configure any buffering until someone asks for bufferring
		return getInputStream(0,0,0);
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		//Don't configure any buffering until someone asks for bufferring
		return getOutputStream(0,0,0);
	}


	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getKeepAliveTimeout()
	 */
	@Override
	public long getKeepAliveTimeout() {
		return m_link.getKeepAlive();
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#startTransportHandshake()
	 */
	@Override
	public void startTransportHandshake() throws IOException {
		//No Transport handshake. - need to connect the landing EvsNetworkLink.
		connect();
	}
	
	/*
	 * Synchronized so that the link close and the stream(s) close happen together.
	 * 
	 * (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#close()
	 */
	@Override
	public synchronized void close() throws IOException {
		SelectableNetworkLinkResult result=new SelectableNetworkLinkResult();
		Selector reusableSelector=null;
		try {
			// The second argument is false on this first, looping attempt. The selector waits
			// follow the same pattern as connect().
			while(!m_link.close(result,false)) {
				if(result.blockingOps!=0) {
					if(reusableSelector==null)
					reusableSelector=Selector.open();
					try {
						result.select(reusableSelector,false);
					} catch(ClosedSelectorException cse) {
						IOException ioe=new IOException(cse.getMessage());
						ioe.initCause(cse);
						throw ioe;
					}
				}				
			}
		} catch (java.lang.Throwable se) {
			// Clears the blocking-ops count left by the failed attempt before the second close
			// call reuses the same result object.
			result.blockingOps=0;
			try {
				m_link.close(result,true);
			} catch(EEvsIOException eeioe) {
				// If the second close fails, its exception is thrown and the original failure in
				// se is dropped.
				Exception e=eeioe.getExtendedException();
				if(e!=null&&e instanceof IOException) {
					throw (IOException)e;
				} else {
					IOException ioe=new IOException(eeioe.getMessage());
					ioe.initCause(eeioe);
					throw ioe;
				}	
			}
			// An IOException is rethrown as is. An EEvsIOException is replaced by its extended
			// IOException if it has one. Everything else, such as a RuntimeException, is wrapped
			// in a new IOException.
			if(se!=null&&se instanceof IOException) {
				throw (IOException)se;
			} else if (se instanceof EEvsIOException) {
				Exception e=((EEvsIOException)se).getExtendedException();
				if(e!=null&&e instanceof IOException) {
					throw (IOException)e;
				} 
			}
			IOException ioe=new IOException(se.getMessage());
			ioe.initCause(se);
			throw ioe;
		} finally {
			// Each cleanup step catches its own Throwable, so a failure closing the selector or
			// output stream still lets the input stream close. These steps run after both success
			// and failure.
			try {closeSelector(reusableSelector);} catch(Throwable t) {}
			try {
				if(m_os!=null)
				m_os.close();
			} catch(Throwable t) {}
			try {
				if(m_is!=null)
				m_is.close();
			} catch(Throwable t) {}				
		}
	}

	/**
	 * A null argument means no wait was needed, so there is nothing to close.
	 */
	private static void closeSelector(Selector reusableSelector) throws IOException {
		if(reusableSelector!=null)
		reusableSelector.close();
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#setSoTimeout(int)
	 */
	@Override
	public void setSoTimeout(int timeout) throws IOException {

	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getInetAddress()
	 */
	@Override
	public ProgressInetAddress getInetAddress() {
		// A new wrapper is built on every call from the link's current remote address.
		return new ProgressInetAddress(m_link.getRemoteInetAddress());
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getPort()
	 */
	@Override
	public int getPort() {
		return m_link.getRemotePort();
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getLocalInetAddress()
	 */
	@Override
	public ProgressInetAddress getLocalInetAddress() {
		return new ProgressInetAddress(m_link.getLocalInetAddress());
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#getLocalPort()
	 */
	@Override
	public int getLocalPort() {
		return m_link.getLocalPort();
	}

	/* (non-Javadoc)
	 * @see progress.message.net.ProgressSocket#toString()
	 */
	@Override
	public String toString() {
		return m_config.getLinkType().toLowerCase()+"://"+m_config.getRemoteInterfaceAddress()+":"+m_config.getRemotePort();
	}
	
	/**
	 * Writes to standard output with this socket's toString appended. When t is given, its message
	 * and stack trace are printed too.
	 */
	protected final void debug(final String str,final Throwable t) {
    	if(t!=null) {
    		System.out.println(str+", Related Exception: "+ t.getMessage() + " (EvsSocket: "+ProgressEvsSocket.this +" ) ");
    		t.printStackTrace();
    	} else {
    		System.out.println(str+" (EvsSocket: "+ProgressEvsSocket.this +" )");
    	}
    }
    protected final void debug(final String str) {
    	debug(str,null);
    }
}
