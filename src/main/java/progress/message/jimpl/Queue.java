package progress.message.jimpl;

import java.util.Objects;

/**
 * This client's own queue: a name. Queues of the same name are equal.
 */
public class Queue extends Destination implements javax.jms.Queue {

  private final String m_name;

  public Queue(String name) {
    m_name = name;
  }

  public String getQueueName() {
    return m_name;
  }

  public String toString() {
    return m_name;
  }

  public int hashCode() {
    return m_name == null ? 0 : m_name.hashCode();
  }

  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && Objects.equals(m_name, ((Queue) obj).m_name);
  }
}
