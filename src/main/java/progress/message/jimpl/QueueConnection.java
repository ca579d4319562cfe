/*
 * Adds nothing to Connection: the constructor hands every argument to it unchanged, so connecting,
 * login, sessions and closing work exactly as there.
 */
package progress.message.jimpl;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * The connection that a QueueConnectionFactory makes.
 */
public class QueueConnection extends Connection {

  public QueueConnection(String connectID, String user, String password, Applet applet, String clientID, Hashtable env)
      throws JMSException {
    super(connectID, user, password, applet, clientID, env);
  }
}
