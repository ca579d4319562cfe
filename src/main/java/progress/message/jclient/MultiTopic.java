package progress.message.jclient;

/**
 * A topic standing for several topics at once; made by {@link DestinationFactory#createMultiTopic()}.
 */
public interface MultiTopic extends javax.jms.Topic {
}
