package progress.message.jimpl;

import java.util.Objects;

/**
 * This client's own topic: a name. Topics of the same class and name are equal.
 */
public class Topic extends Destination implements javax.jms.Topic {

  private final String m_name;

  /** Whether the topic is a temporary one; kept as the callers give it. */
  private final boolean m_temporary;

  public Topic(String name, boolean temporary) {
    m_name = name;
    m_temporary = temporary;
  }

  public String getTopicName() {
    return m_name;
  }

  public String toString() {
    return m_name;
  }

  /** The name's hash, so that progress.message.jclient.Topic hashes alike with or without this. */
  public int hashCode() {
    return m_name == null ? 0 : m_name.hashCode();
  }

  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && Objects.equals(m_name, ((Topic) obj).m_name);
  }
}
