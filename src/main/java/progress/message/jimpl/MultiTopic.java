package progress.message.jimpl;

/**
 * A topic standing for several topics at once.
 */
public class MultiTopic extends Topic implements progress.message.jclient.MultiTopic {

  public MultiTopic() {
    // Empty name: all MultiTopics compare equal to one another.
    super("", false);
  }

  /** A copy that later changes to this instance do not reach. */
  public MultiTopic protectedClone() {
    // A new empty MultiTopic; it shares no state with this one.
    return new MultiTopic();
  }
}
