package progress.message.jimpl;

import java.util.Objects;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * Base of this client's own destinations: a name. Destinations of the same class and name are
 * equal.
 */
public abstract class Destination implements javax.jms.Destination {

  final String m_name;

  /**
   * The name may be null; hashCode and equals allow for that.
   */
  Destination(String name) {
    m_name = name;
  }

  /**
   * Checks that a message may be sent to this destination: a null message is refused.
   */
  public void validateForSend(javax.jms.Message message) throws JMSException {
    if (message == null)
      throw new MessageFormatException("The message to send is null");
  }

  public String toString() {
    return m_name;
  }

  /** The name's hash, so that progress.message.jclient.Topic hashes alike with or without its inner topic. */
  public int hashCode() {
    return m_name == null ? 0 : m_name.hashCode();
  }

  public boolean equals(Object obj) {
    // Exact classes are compared, so a Queue and a Topic of one name, or a subclass and its base,
    // are never equal.
    return obj != null && obj.getClass() == getClass() && Objects.equals(m_name, ((Destination) obj).m_name);
  }
}
