package progress.message.jimpl;

/**
 * This client's own queue: a name. Queues of the same name are equal.
 */
public class Queue extends Destination implements javax.jms.Queue {

  /**
   * The name is taken as given; a "node::name" form carries a routing node.
   */
  public Queue(String name) {
    super(name);
  }

  public String getQueueName() {
    return m_name;
  }
}
