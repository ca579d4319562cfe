package progress.message.jclient;

/**
 * A text message whose text is an XML document.
 */
public interface XMLMessage extends javax.jms.TextMessage {
}
