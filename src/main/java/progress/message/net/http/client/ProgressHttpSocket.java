/*
 * Client socket for HTTP tunneling. Its constructor picks a tunnel implementation and stores it in
 * the inherited m_impl. Properties default to the system properties. A flag read from a Hashtable
 * entry or an Applet parameter chooses an older client class loaded by reflection; otherwise
 * HttpClientSocket is used. A second constructor wraps an existing Socket.
 */
package progress.message.net.http.client;

import java.applet.Applet;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Hashtable;

import progress.message.net.ProgressSocket;
import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

public final class ProgressHttpSocket extends ProgressSocket {

    public ProgressHttpSocket(Principal principal_unused_in_HTTP,
                              String hostname,
                              int portNumber,
                              Object properties,
                              IHttpProxyConfig pConfig)
        throws UnknownHostException, IOException
    {
        String key = "HTTP_SONIC_3.5_TUNNELING_CLIENT";
        String use_old_socket = null;

        Object t_props = null;
        try {
			// If reading system properties is denied, t_props stays null. Neither lookup below
			// then runs, and the standard client gets null properties.
			t_props = (properties == null ? System.getProperties() : properties);
        }
        catch (SecurityException e) {}

        /*
		 * Use the standard tunnel class unless the 3.5 style tunnel is asked for.
         */

        if (t_props instanceof Hashtable)
		{
            use_old_socket = (String)((Hashtable)t_props).get(key);
        }
        else if (t_props instanceof Applet)
		{
            use_old_socket = ((Applet)t_props).getParameter(key);
        }

        // Boolean.valueOf is true only for "true", ignoring case. Values such as "yes" or "1"
        // select the standard client.
        if (use_old_socket != null && (Boolean.valueOf(use_old_socket)).booleanValue())
		{
            try {
                  /* the 3.5 style client class is loaded by reflection */
				Class c = Class.forName("progress.message.net.http.client.tunnel.jdk11x.HttpClientSocket_11x");
				Class[] argTypes={ java.lang.String.class, Integer.TYPE };
				Constructor constructor = c.getConstructor(argTypes);
				Object[] argvalues={ hostname, new Integer(portNumber) };
				// Any reflective failure, including a missing class or constructor, is reported as
				// an IOException that carries the underlying message.
				m_impl = (HttpClientSocket)constructor.newInstance(argvalues);
            }
			catch(Exception e)
			{
                throw new IOException("Unable to load class to run Sonic 3.5 style HTTP Tunneling client: " + e.getMessage ());
            }
        }
		else
		{
            m_impl = new HttpClientSocket (hostname, portNumber, t_props, pConfig);
        }
    }

    public ProgressHttpSocket(Socket s) {
        m_impl = s;
    }
}
