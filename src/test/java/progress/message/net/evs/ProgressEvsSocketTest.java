/*
 * Exercises the sockets made by ProgressEvsSocketFactory over tcp. Each test gets a fresh
 * listening server from listen, and pair connects a client and accepts the matching server side.
 * The tests cover two-way bytes and addresses, the exceptions for failed connects, how close waits
 * for the peer and releases blocked threads, and buffered streams.
 */
package progress.message.net.evs;

import static org.junit.Assert.*;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

public class ProgressEvsSocketTest {

	private ProgressServerSocket server;

	@Before
	public void listen() throws IOException {
		server=ProgressEvsSocketFactory.createProgressServerSocket("tcp",null,0,5,null,new Properties());
	}

	@After
	public void stop() throws IOException {
		server.close();
	}

	private static ProgressSocket connect(String type, int port) throws IOException {
		return ProgressEvsSocketFactory.createProgressSocket(type,null,"localhost",port,new Hashtable<>(),null);
	}

	private ProgressSocket[] pair() throws IOException {
		ProgressSocket c=connect("tcp",server.getLocalPort());
		ProgressSocket s=server.accept();
		// Only the accepted side starts the transport handshake; the client from connect is used
		// as returned.
		s.startTransportHandshake();
		return new ProgressSocket[] {c,s};
	}

	private static String read(InputStream is, int n) throws IOException {
		byte[] b=new byte[n];
		// readFully blocks until exactly n bytes arrive, so a short read cannot pass a check.
		new DataInputStream(is).readFully(b);
		return new String(b);
	}

	private static Thread start(Runnable r) {
		Thread t=new Thread(r);
		t.start();
		return t;
	}

	@Test(timeout=10000)
	public void socketsConnectCarryBytesBothWaysAndClose() throws Exception {
		int port=server.getLocalPort();
		ProgressSocket[] p=pair();
		ProgressSocket c=p[0], s=p[1];
		OutputStream os=c.getOutputStream();
		os.write("hel".getBytes());
		os.write('l');
		os.write("o".getBytes());
		// Writes of 3, 1 and 1 bytes arrive as one 5-byte stream.
		assertEquals("hello",read(s.getInputStream(),5));
		s.getOutputStream().write("back".getBytes());
		s.getOutputStream().write("!".getBytes());
		assertEquals("back!",read(c.getInputStream(),5));

		// The client prints the host as given to connect, while the accepted side prints the
		// peer's numeric address and port.
		assertEquals("tcp://localhost:"+port,c.toString());
		assertEquals(port,c.getPort());
		assertEquals(port,s.getLocalPort());
		// Each side's remote port is the other side's local port.
		assertEquals(c.getLocalPort(),s.getPort());
		assertTrue(c.getInetAddress().getInetAddress().isLoopbackAddress());
		assertEquals(c.getLocalInetAddress().getInetAddress(),s.getInetAddress().getInetAddress());
		assertEquals("tcp://"+s.getInetAddress().getInetAddress().getHostAddress()+":"+c.getLocalPort(),s.toString());

		long t0=System.currentTimeMillis();
		// The client closes on another thread because its close waits for the peer; both closes
		// must finish within 1.5 s.
		Thread closer=start(() -> { try { c.close(); } catch(IOException e) { throw new RuntimeException(e); } });
		s.close();
		closer.join(5000);
		assertFalse(closer.isAlive());
		assertTrue(System.currentTimeMillis()-t0<1500);
	}

	@Test(timeout=10000)
	public void failuresGiveTheMappedExceptions() throws IOException {
		int free;
		try(ServerSocket ss=new ServerSocket(0)) {
			free=ss.getLocalPort();
		}
		try {
			// The port was just freed, so nothing listens there and the connect fails with
			// ConnectException.
			connect("tcp",free);
			fail();
		} catch(ConnectException expected) {
		}
		// A failure that is no IOException (here a port out of range) becomes a ConnectException.
		try {
			connect("tcp",70000);
			fail();
		} catch(ConnectException e) {
			assertTrue(e.getCause() instanceof EEvsIOException);
		}
		try {
			// Type "udp" fails as an IOException that wraps EEvsIOException.
			connect("udp",server.getLocalPort());
			fail();
		} catch(IOException e) {
			assertTrue(e.getCause() instanceof EEvsIOException);
		}
	}

	@Test(timeout=10000)
	public void closeWaitsForThePeerAndReleasesBlockedThreads() throws Exception {
		ProgressSocket[] p=pair();
		ProgressSocket c=p[0], s=p[1];
		Thread closer=start(() -> { try { c.close(); } catch(IOException e) { throw new RuntimeException(e); } });
		// The client's close reaches s as end of stream while the closer thread is still inside
		// close.
		assertEquals(-1,s.getInputStream().read());
		closer.join(300);
		assertTrue("close waits for the peer's close",closer.isAlive());
		s.close();
		closer.join(1000);
		assertFalse(closer.isAlive());

		// The peer never closes: the close ends all the same, and ends a read blocked on it.
		p=pair();
		ProgressSocket c2=p[0];
		// The 100 ms sleep lets the read block first; closing c2 must then end it with an
		// IOException instead of leaving it hanging.
		FutureTask<Integer> reader=new FutureTask<>(() -> c2.getInputStream().read());
		start(reader);
		Thread.sleep(100);
		c2.close();
		try {
			reader.get(5,TimeUnit.SECONDS);
			fail();
		} catch(java.util.concurrent.ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		// Closes the other end of the second pair.
		p[1].close();

		FutureTask<ProgressSocket> accept=new FutureTask<>(server::accept);
		start(accept);
		Thread.sleep(100);
		// A blocked accept ends with an IOException too; stop in @After closes server a second
		// time.
		server.close();
		try {
			accept.get(5,TimeUnit.SECONDS);
			fail();
		} catch(java.util.concurrent.ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test(timeout=10000)
	public void bufferedStreamsHoldUntilFlushAndHandOverTheirBytes() throws Exception {
		ProgressSocket[] p=pair();
		ProgressSocket c=p[0], s=p[1];
		// A buffered stream that keeps its bytes in the client until flush.
		OutputStream os=c.getOutputStream(64,16,16);
		os.write("ab".getBytes());
		FutureTask<String> reader=new FutureTask<>(() -> read(s.getInputStream(),3));
		start(reader);
		Thread.sleep(200);
		assertFalse("buffered bytes wait for flush",reader.isDone());
		os.write('c');
		os.flush();
		assertEquals("abc",reader.get(5,TimeUnit.SECONDS));

		byte[] big=new byte[5000];
		for(int i=0;i<big.length;i++)
			big[i]=(byte)i;
		os.write("xy".getBytes());
		// Writing through an unbuffered stream first sends the 2 bytes still held in os, so s
		// reads "xy" before the 5000 bytes.
		c.getOutputStream(0,0,0).write(big);
		byte[] got=new byte[big.length];
		assertEquals("xy",read(s.getInputStream(),2));
		new DataInputStream(s.getInputStream()).readFully(got);
		assertArrayEquals(big,got);

		c.getOutputStream().write("0123456789".getBytes());
		// The input side hands over too: a buffered stream may read ahead all 10 bytes, and a
		// later stream still receives the 8 it did not return.
		InputStream first=s.getInputStream(64,16,16);
		assertEquals("01",read(first,2));
		assertEquals("23456789",read(s.getInputStream(0,0,0),8));
		closeQuietly(c,s);
	}

	private static void closeQuietly(ProgressSocket c, ProgressSocket s) throws InterruptedException {
		// The client closes on another thread because close waits for the peer; exceptions are
		// ignored since the checks are already done.
		Thread t=start(() -> { try { c.close(); } catch(IOException e) { } });
		try { s.close(); } catch(IOException e) { }
		t.join();
	}
}
