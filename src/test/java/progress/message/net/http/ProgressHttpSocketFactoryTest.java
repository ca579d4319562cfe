/*
 * Tests the http tunnel of ProgressHttpSocketFactory. A real server and client carry bytes both
 * ways, and an older-tunnel property is refused. A fake server answering 403 makes both a direct
 * connect and a proxied one fail, and it records each request's first line.
 */
package progress.message.net.http;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.http.client.ProgressHttpSocket;
import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

public class ProgressHttpSocketFactoryTest {

	private final ProgressHttpSocketFactory factory=new ProgressHttpSocketFactory();

	private static String read(InputStream is, int n) throws IOException {
		byte[] b=new byte[n];
		new DataInputStream(is).readFully(b);
		return new String(b);
	}

	@Test(timeout=10000)
	public void tunnelCarriesBytesBothWays() throws Exception {
		ProgressServerSocket server=factory.createProgressServerSocket(null,0,5,null,new Properties());
		// accept runs on another thread so the client connect can proceed on this one.
		FutureTask<ProgressSocket> accept=new FutureTask<>(server::accept);
		new Thread(accept).start();
		ProgressSocket c=factory.createProgressSocket(null,"localhost",server.getLocalPort(),new Hashtable<>(),null);
		ProgressSocket s=accept.get(5,TimeUnit.SECONDS);
		assertTrue(c instanceof ProgressHttpSocket&&s instanceof ProgressHttpSocket);
		c.getOutputStream().write("ping".getBytes());
		assertEquals("ping",read(s.getInputStream(),4));
		s.getOutputStream().write("pong".getBytes());
		assertEquals("pong",read(c.getInputStream(),4));
		c.close();
		// The client's close shows up as end of stream on the server side.
		assertEquals(-1,s.getInputStream().read());
		s.close();
		server.close();
	}

	@Test(timeout=10000)
	public void olderTunnelIsRefused() {
		Hashtable<String,String> props=new Hashtable<>();
		props.put("HTTP_SONIC_3.5_TUNNELING_CLIENT","TRUE");
		try {
			// Fails with an IOException whose text starts with "Unable to load class".
			factory.createProgressSocket(null,"localhost",1,props,null);
			fail();
		} catch(IOException e) {
			assertTrue(e.getMessage().startsWith("Unable to load class"));
		}
	}

	@Test(timeout=10000)
	public void tunnelRefusesAnswersOtherThan200() throws Exception {
		ServerSocket fake=new ServerSocket(0);
		BlockingQueue<String> requests=new LinkedBlockingQueue<>();
		// Serves two connections. For each it records the request head, answers 403, and waits for
		// the client to read and close before closing its end.
		Thread t=new Thread(() -> {
			try {
				for(int i=0;i<2;i++) {
					try(Socket s=fake.accept()) {
						requests.add(HttpClientSocket.readHead(s.getInputStream()));
						s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
						s.getInputStream().read();
					}
				}
			} catch(IOException e) {
			}
		});
		t.start();
		int port=fake.getLocalPort();
		try {
			factory.createProgressSocket(null,"localhost",port,new Hashtable<>(),null);
			fail();
		} catch(IOException e) {
			assertTrue(e.getMessage().contains("403"));
		}
		// The direct attempt's first request line is a POST to /.
		assertEquals("POST / HTTP/1.1",requests.take());
		// Points at the fake server, so the second attempt's request goes there.
		IHttpProxyConfig proxy=new IHttpProxyConfig() {
			public String getProxyHost() { return "localhost"; }
			public int getProxyPort() { return port; }
		};
		try {
			factory.createProgressSocket(null,"localhost",1,new Hashtable<>(),proxy);
			fail();
		} catch(IOException e) {
			assertTrue(e.getMessage().contains("403"));
		}
		// Through a proxy the client asks CONNECT for the target localhost:1 instead of posting.
		assertEquals("CONNECT localhost:1 HTTP/1.1",requests.take());
		t.join(5000);
		fake.close();
	}
}
