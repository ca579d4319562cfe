package progress.message.zclient;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;

/**
 * Wraps a {@link Message} with the headers and properties of a JMS message.
 */
public class Envelope {

  private final Message m_message;
  private int m_deliveryMode = DeliveryMode.PERSISTENT;
  private byte m_priority = 4;
  private long m_timestamp;
  private long m_expirationTime;
  private long m_deliveryTime;
  private String m_messageID;
  private String m_correlationID;
  private String m_type;
  private boolean m_redelivered;
  private Destination m_destination;
  private Destination m_replyTo;
  private final LinkedHashMap<String, Object> m_properties = new LinkedHashMap<String, Object>();

  public Envelope(Message message) {
    m_message = message;
  }

  public Message getMessage() {
    return m_message;
  }

  public int getDeliveryMode() {
    return m_deliveryMode;
  }

  public void setDeliveryMode(int deliveryMode) {
    m_deliveryMode = deliveryMode;
  }

  public byte getPriority() {
    return m_priority;
  }

  public void setPriority(byte priority) {
    m_priority = priority;
  }

  public long getTimestamp() {
    return m_timestamp;
  }

  public void setTimestamp(long timestamp) {
    m_timestamp = timestamp;
  }

  public long getExpirationTime() {
    return m_expirationTime;
  }

  public void setExpirationTime(long expirationTime) {
    m_expirationTime = expirationTime;
  }

  public long getDeliveryTime() {
    return m_deliveryTime;
  }

  public void setDeliveryTime(long deliveryTime) {
    m_deliveryTime = deliveryTime;
  }

  public String getMessageID() {
    return m_messageID;
  }

  public void setMessageID(String messageID) {
    m_messageID = messageID;
  }

  public String getCorrelationID() {
    return m_correlationID;
  }

  public void setCorrelationID(String correlationID) {
    m_correlationID = correlationID;
  }

  public String getType() {
    return m_type;
  }

  public void setType(String type) {
    m_type = type;
  }

  public boolean getRedelivered() {
    return m_redelivered;
  }

  public void setRedelivered(boolean redelivered) {
    m_redelivered = redelivered;
  }

  public Destination getDestination() {
    return m_destination;
  }

  public void setDestination(Destination destination) {
    m_destination = destination;
  }

  public Destination getReplyTo() {
    return m_replyTo;
  }

  public void setReplyTo(Destination replyTo) {
    m_replyTo = replyTo;
  }

  /** The message properties by name, in the order they were first set. */
  public Map<String, Object> getProperties() {
    return m_properties;
  }

  public Object getProperty(String name) {
    return m_properties.get(name);
  }
}
