package progress.message.util.jclient;

import java.util.Enumeration;

import javax.jms.JMSException;

import progress.message.jimpl.BytesMessage;
import progress.message.jimpl.Message;
import progress.message.jimpl.Session;

/**
 * Turns messages of other JMS clients into this client's own.
 */
public class MessageUtil {

  /**
   * A message of the session's making with the message's headers and properties, and the body of
   * a text or bytes message (other bodies are not copied). A bytes message is reset to read it.
   */
  public static Message copyMessage(javax.jms.Message message, Session session) throws JMSException {
    Message copy;
    if (message instanceof javax.jms.TextMessage) {
      copy = session.createTextMessage(((javax.jms.TextMessage) message).getText());
    } else if (message instanceof javax.jms.BytesMessage) {
      javax.jms.BytesMessage bytes = (javax.jms.BytesMessage) message;
      // reset puts the source in read mode at its start, so the whole body is read even after
      // earlier partial reads.
      bytes.reset();
      byte[] body = new byte[(int) bytes.getBodyLength()];
      bytes.readBytes(body);
      BytesMessage bytesCopy = session.createBytesMessage();
      bytesCopy.writeBytes(body);
      copy = bytesCopy;
    } else {
      copy = session.createMessage();
    }
    // The original's message ID, timestamp and other headers are carried over as they are, not
    // made anew.
    copy.setJMSMessageID(message.getJMSMessageID());
    copy.setJMSTimestamp(message.getJMSTimestamp());
    copy.setJMSCorrelationID(message.getJMSCorrelationID());
    copy.setJMSReplyTo(message.getJMSReplyTo());
    copy.setJMSDestination(message.getJMSDestination());
    copy.setJMSDeliveryMode(message.getJMSDeliveryMode());
    copy.setJMSRedelivered(message.getJMSRedelivered());
    copy.setJMSType(message.getJMSType());
    copy.setJMSExpiration(message.getJMSExpiration());
    copy.setJMSPriority(message.getJMSPriority());
    // Each property keeps its Java type, as getObjectProperty returns it.
    for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
      String name = (String) names.nextElement();
      copy.setObjectProperty(name, message.getObjectProperty(name));
    }
    return copy;
  }
}
