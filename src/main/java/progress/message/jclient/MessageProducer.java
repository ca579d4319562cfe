package progress.message.jclient;

/**
 * This client's message producer; it also takes this client's delivery modes
 * ({@link DeliveryMode}).
 */
public interface MessageProducer extends javax.jms.MessageProducer {
}
