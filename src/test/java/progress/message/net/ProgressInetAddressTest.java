package progress.message.net;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Set;

import org.junit.Test;

public class ProgressInetAddressTest {

	@Test
	public void namesAndAddressesOfThisMachine() throws Exception {
		// true includes loopback addresses and false leaves them out, so the false set is a subset
		// of the true one.
		Set<String> all=ProgressInetAddress.getAllHostnamesAndIps(true);
		Set<String> outer=ProgressInetAddress.getAllHostnamesAndIps(false);
		assertTrue(all.contains("127.0.0.1"));
		assertFalse(outer.contains("127.0.0.1"));
		assertTrue(all.containsAll(outer));
		String name=ProgressInetAddress.getLocalHostName();
		assertEquals(InetAddress.getLocalHost().getHostName(),name);
		// The local host name counts among the non-loopback names.
		assertTrue(outer.contains(name));
	}
}
