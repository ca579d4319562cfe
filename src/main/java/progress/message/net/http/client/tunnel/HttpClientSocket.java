package progress.message.net.http.client.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The client end of an HTTP tunnel: connects to the broker (through the proxy with CONNECT when
 * one is configured), sends one HTTP request and, once the answer is 200, carries the raw byte
 * stream both ways.
 */
public class HttpClientSocket extends Socket {

	/**
	 * @param properties not used by this tunnel
	 */
	public HttpClientSocket(String host, int port, Object properties, IHttpProxyConfig pConfig)
			throws IOException {
		// A config with a null host counts as no proxy.
		boolean proxied=pConfig!=null&&pConfig.getProxyHost()!=null;
		String target=host+":"+port;
		try {
			if(proxied) {
				connect(new InetSocketAddress(pConfig.getProxyHost(),pConfig.getProxyPort()));
				// Through a proxy the tunnel is opened first; the POST below then goes inside it
				// to the broker.
				exchange("CONNECT "+target+" HTTP/1.1\r\nHost: "+target+"\r\n\r\n");
			} else {
				connect(new InetSocketAddress(host,port));
			}
			exchange("POST / HTTP/1.1\r\nHost: "+target+"\r\nContent-Type: application/octet-stream\r\n\r\n");
		} catch(IOException e) {
			// Closes the half-open socket so a failed handshake leaves no connection behind.
			close();
			throw e;
		}
	}

	/**
	 * Sends the request and reads the answer's head; anything but 200 is an IOException.
	 */
	private void exchange(String request) throws IOException {
		OutputStream os=getOutputStream();
		// ISO-8859-1 maps each char to one byte, so the ASCII request goes out unchanged.
		os.write(request.getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
		String status=readHead(getInputStream());
		String[] words=status.split(" ");
		// Only the status code word is checked: "HTTP/1.1 200 Connection established" passes, the
		// reason text is ignored.
		if(words.length<2||!words[1].equals("200"))
			throw new IOException("HTTP tunnel refused: "+status);
	}

	/**
	 * Reads an HTTP head up to and including its empty line, byte by byte so that no byte of the
	 * stream after it is taken, and returns its first line.
	 */
	public static String readHead(InputStream is) throws IOException {
		String first=null;
		ByteArrayOutputStream line=new ByteArrayOutputStream();
		for(int c;(c=is.read())!=-1;) {
			if(c!='\n') {
				// CR is dropped, so lines ending in CRLF or in a bare LF read the same.
				if(c!='\r')
					line.write(c);
				continue;
			}
			// Empty lines before the status line are skipped; the first empty line after it ends
			// the head.
			if(line.size()==0) {
				if(first!=null)
					return first;
			} else if(first==null) {
				first=line.toString(StandardCharsets.ISO_8859_1);
			}
			line.reset();
		}
		throw new IOException("Connection closed before the end of the HTTP head");
	}
}
