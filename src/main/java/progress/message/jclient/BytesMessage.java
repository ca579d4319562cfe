package progress.message.jclient;

/**
 * This client's bytes message.
 */
public interface BytesMessage extends javax.jms.BytesMessage {
}
