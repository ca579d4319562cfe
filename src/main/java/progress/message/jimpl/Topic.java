package progress.message.jimpl;

/**
 * This client's own topic: a name. Topics of the same class and name are equal.
 */
public class Topic extends Destination implements javax.jms.Topic {

  /** Whether the topic is a temporary one; kept as the callers give it. */
  private final boolean m_temporary;

  public Topic(String name, boolean temporary) {
    super(name);
    m_temporary = temporary;
  }

  /**
   * The name given to the constructor; Envelope also uses it as the message subject.
   */
  public String getTopicName() {
    return m_name;
  }
}
