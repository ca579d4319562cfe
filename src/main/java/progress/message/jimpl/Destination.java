package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * Base of this client's own destinations.
 */
public abstract class Destination implements javax.jms.Destination {

  /**
   * Checks that a message may be sent to this destination: a null message is refused.
   */
  public void validateForSend(javax.jms.Message message) throws JMSException {
    if (message == null)
      throw new MessageFormatException("The message to send is null");
  }
}
