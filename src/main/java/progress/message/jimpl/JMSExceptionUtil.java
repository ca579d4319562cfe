package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Makes the JMSExceptions of the client, with the failure that caused them as linked exception
 * and cause.
 */
public class JMSExceptionUtil {

  public static JMSException createJMSException(Exception linked) {
    return createJMSException(linked.toString(), null, linked);
  }

  public static JMSException createJMSException(String message, Exception linked) {
    return createJMSException(message, null, linked);
  }

  public static JMSException createJMSException(String message, String errorCode, Exception linked) {
    JMSException e = new JMSException(message, errorCode);
    if (linked != null) {
      e.setLinkedException(linked);
      // Set as both linked exception and cause, so the failure shows in getLinkedException and in
      // stack traces. initCause works only because the exception is made here without a cause.
      e.initCause(linked);
    }
    return e;
  }
}
