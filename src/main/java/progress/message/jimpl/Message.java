package progress.message.jimpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.jclient.DestinationFactory;
import progress.message.util.DraDestUtil;
import progress.message.zclient.Envelope;

/**
 * This client's message. Its headers and properties live in its envelope, m_zenvelope;
 * subclasses hold the body. Destinations are kept as this client's own
 * ({@link DestinationFactory#createSonicDestination}). Property values are kept as set; the typed
 * getters convert through their String form. {@link #marshal()} puts the class name and the body
 * into the envelope's message, so the envelope alone crosses the wire; {@link #unmarshal} makes
 * the message again.
 */
public class Message implements javax.jms.Message {

  /**
   * Each new message starts with an empty envelope; unmarshal puts the received envelope in its
   * place.
   */
  protected Envelope m_zenvelope = new Envelope(new progress.message.zclient.Message(null));

  /** The body, as getBody gives it; null for a message without body. */
  protected Object body() throws JMSException {
    return null;
  }

  public String getJMSMessageID() throws JMSException { return m_zenvelope.getMessageID(); }
  public void setJMSMessageID(String id) throws JMSException { m_zenvelope.setMessageID(id); }
  public long getJMSTimestamp() throws JMSException { return m_zenvelope.getTimestamp(); }
  public void setJMSTimestamp(long timestamp) throws JMSException { m_zenvelope.setTimestamp(timestamp); }
  public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
    String id = getJMSCorrelationID();
    // ISO-8859-1 maps each byte 0-255 to one char and back, so any byte array round-trips; chars
    // above 255 in a String ID do not.
    return id == null ? null : id.getBytes(StandardCharsets.ISO_8859_1);
  }
  public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException {
    setJMSCorrelationID(id == null ? null : new String(id, StandardCharsets.ISO_8859_1));
  }
  public String getJMSCorrelationID() throws JMSException { return m_zenvelope.getCorrelationID(); }
  public void setJMSCorrelationID(String id) throws JMSException { m_zenvelope.setCorrelationID(id); }
  public javax.jms.Destination getJMSReplyTo() throws JMSException { return m_zenvelope.getReplyTo(); }
  public void setJMSReplyTo(javax.jms.Destination replyTo) throws JMSException {
    // Converted on the way in, so getJMSReplyTo and getReplyTo return this client's own
    // destination.
    m_zenvelope.setReplyTo(DestinationFactory.createSonicDestination(replyTo));
  }
  public javax.jms.Destination getJMSDestination() throws JMSException { return m_zenvelope.getDestination(); }
  public void setJMSDestination(javax.jms.Destination dest) throws JMSException {
    m_zenvelope.setDestination(DestinationFactory.createSonicDestination(dest));
  }
  public int getJMSDeliveryMode() throws JMSException { return m_zenvelope.getDeliveryMode(); }
  public void setJMSDeliveryMode(int mode) throws JMSException { m_zenvelope.setDeliveryMode(mode); }
  public boolean getJMSRedelivered() throws JMSException { return m_zenvelope.getRedelivered(); }
  public void setJMSRedelivered(boolean redelivered) throws JMSException { m_zenvelope.setRedelivered(redelivered); }
  public String getJMSType() throws JMSException { return m_zenvelope.getType(); }
  public void setJMSType(String type) throws JMSException { m_zenvelope.setType(type); }
  public long getJMSExpiration() throws JMSException { return m_zenvelope.getExpirationTime(); }
  public void setJMSExpiration(long expiration) throws JMSException { m_zenvelope.setExpirationTime(expiration); }
  public long getJMSDeliveryTime() throws JMSException { return m_zenvelope.getDeliveryTime(); }
  public void setJMSDeliveryTime(long time) throws JMSException { m_zenvelope.setDeliveryTime(time); }
  public int getJMSPriority() throws JMSException { return m_zenvelope.getPriority(); }
  /**
   * Narrowed to a byte: a priority outside -128..127 wraps, so 300 is stored as 44.
   */
  public void setJMSPriority(int priority) throws JMSException { m_zenvelope.setPriority((byte) priority); }

  public void clearProperties() throws JMSException { m_zenvelope.getProperties().clear(); }
  public boolean propertyExists(String name) throws JMSException { return m_zenvelope.getProperties().containsKey(name); }
  public Object getObjectProperty(String name) throws JMSException { return m_zenvelope.getProperty(name); }
  public void setObjectProperty(String name, Object value) throws JMSException { m_zenvelope.getProperties().put(name, value); }
  public Enumeration<String> getPropertyNames() throws JMSException {
    return Collections.enumeration(m_zenvelope.getProperties().keySet());
  }
  public String getStringProperty(String name) throws JMSException {
    Object value = getObjectProperty(name);
    // Every typed getter goes through this: a missing property is null, any other value its
    // toString form.
    return value == null ? null : value.toString();
  }
  /**
   * A missing property is false, and so is any value other than "true" in any letter case.
   */
  public boolean getBooleanProperty(String name) throws JMSException { return Boolean.parseBoolean(getStringProperty(name)); }
  /**
   * The integer getters throw NumberFormatException on a missing property and on a value such as
   * 1.5; a Long 5 reads as int 5 through "5".
   */
  public byte getByteProperty(String name) throws JMSException { return Byte.parseByte(getStringProperty(name)); }
  public short getShortProperty(String name) throws JMSException { return Short.parseShort(getStringProperty(name)); }
  public int getIntProperty(String name) throws JMSException { return Integer.parseInt(getStringProperty(name)); }
  public long getLongProperty(String name) throws JMSException { return Long.parseLong(getStringProperty(name)); }
  /**
   * On a missing property the Float and Double parsers throw NullPointerException, not
   * NumberFormatException.
   */
  public float getFloatProperty(String name) throws JMSException { return Float.parseFloat(getStringProperty(name)); }
  public double getDoubleProperty(String name) throws JMSException { return Double.parseDouble(getStringProperty(name)); }
  public void setBooleanProperty(String name, boolean value) throws JMSException { setObjectProperty(name, value); }
  public void setByteProperty(String name, byte value) throws JMSException { setObjectProperty(name, value); }
  public void setShortProperty(String name, short value) throws JMSException { setObjectProperty(name, value); }
  public void setIntProperty(String name, int value) throws JMSException { setObjectProperty(name, value); }
  public void setLongProperty(String name, long value) throws JMSException { setObjectProperty(name, value); }
  public void setFloatProperty(String name, float value) throws JMSException { setObjectProperty(name, value); }
  public void setDoubleProperty(String name, double value) throws JMSException { setObjectProperty(name, value); }
  public void setStringProperty(String name, String value) throws JMSException { setObjectProperty(name, value); }

  public void acknowledge() throws JMSException { }
  public void clearBody() throws JMSException { }
  /**
   * A null body gives null for any class; a body of another class gives ClassCastException.
   */
  public <T> T getBody(Class<T> c) throws JMSException { return c.cast(body()); }
  @SuppressWarnings("rawtypes")
  public boolean isBodyAssignableTo(Class c) throws JMSException { return body() == null || c.isInstance(body()); }

  public Envelope getEnvelope() {
    return m_zenvelope;
  }

  /** Writes the body into the message's data; subclasses with a body write it. */
  protected void writeBody(progress.message.zclient.Message data) throws IOException {
  }

  /** Reads the body that writeBody wrote. */
  protected void readBody(progress.message.zclient.Message data) throws IOException {
  }

  /** Puts the class name and the body into the envelope's message, replacing its data. */
  public void marshal() throws JMSException {
    progress.message.zclient.Message data = m_zenvelope.getMessage();
    // Cleared first so the class name is the first field, where unmarshal looks for it.
    data.setData(new byte[0]);
    try {
      data.writeUTF(getClass().getName());
      writeBody(data);
    } catch (IOException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /** The message that a marshalled envelope holds, with that envelope. */
  public static Message unmarshal(Envelope envelope) throws JMSException {
    progress.message.zclient.Message data = envelope.getMessage();
    // Rewound so reading starts at the class name.
    data.reset();
    try {
      // Loaded through this class's loader without running its initializers, and refused unless it
      // is a Message subclass. The class needs a no-argument constructor.
      Class<? extends Message> type = Class.forName(data.readUTF(), false, Message.class.getClassLoader())
          .asSubclass(Message.class);
      Message message = type.getDeclaredConstructor().newInstance();
      // The received envelope replaces the new empty one, so headers and properties come from it.
      message.m_zenvelope = envelope;
      message.readBody(data);
      return message;
    } catch (IOException | ReflectiveOperationException | ClassCastException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /** A copy of this message, headers, properties and body, that shares nothing with it. */
  public Message protectedClone() throws JMSException {
    // Marshalled first so the copied envelope holds the current body too.
    marshal();
    try {
      return unmarshal(m_zenvelope.copy());
    } catch (IOException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * The reply-to for a send. The envelope holds it checked and as this client's own destination
   * already (setJMSReplyTo), which is what both flags ask for.
   */
  javax.jms.Destination getReplyTo(boolean checked, boolean own) {
    // Both flags are ignored.
    return m_zenvelope.getReplyTo();
  }

  /**
   * Sets the routing for a send to dest: the node a "node::name" destination names, the HTTP
   * routing for an http or https URL, else none.
   */
  void setDefaultRoutingForURLDestination(javax.jms.Destination dest) throws JMSException {
    String routing = DestUtil.getRoutingName(dest);
    // Only a name without a routing node is checked for an http or https URL.
    if (routing == null && DraDestUtil.isHttpOrHttps(DestUtil.getDestinationName(dest)))
      routing = DraDestUtil.SONIC_HTTP;
    // A null routing clears any routing an earlier send set on this message.
    m_zenvelope.setRouting(routing);
  }

  /**
   * A routed send (one with a routing) needs a broker that routes, one with a routing node name.
   */
  void validateUndeliveredDestination(javax.jms.Destination dest, String routingNodeName) throws JMSException {
    // Call after setDefaultRoutingForURLDestination; it reads the routing that sets.
    if (m_zenvelope.getRouting() != null && routingNodeName == null)
      throw new InvalidDestinationException(prAccessor.getString("DEST_NOT_ROUTABLE") + dest);
  }

  /**
   * Sets the reply-to for a send. On a routed send, a reply-to queue without routing node gets
   * this connection's ("node::name"), so that replies from the other node find their way back;
   * otherwise the reply-to stays as given.
   */
  void adjustJMSReplyTo(javax.jms.Destination dest, Session session, javax.jms.Destination replyTo)
      throws JMSException {
    String node = session.getJconnection().getRoutingNodeName();
    // Only a queue reply-to on a routed send without its own node changes: on node "n1", queue
    // "replies" becomes "n1::replies". Topics stay as given.
    if (replyTo instanceof javax.jms.Queue && m_zenvelope.getRouting() != null && DestUtil.getRoutingName(replyTo) == null)
      replyTo = new Queue(node + "::" + ((javax.jms.Queue) replyTo).getQueueName());
    // Set as given, without the conversion setJMSReplyTo applies.
    m_zenvelope.setReplyTo(replyTo);
  }

  void setMessageID(long brokerID, long connectionAndLocalID, String prefix) {
    m_zenvelope.setMessageID(brokerID, connectionAndLocalID, prefix);
  }

  /** The extended type that tells brokers the message's kind beyond the JMS types. */
  void setExtendedType(String extendedType) {
    m_zenvelope.setExtendedType(extendedType);
  }

  /** The ChannelAdmin class of the channel this message refers to; this client sets no channel. */
  String getChannel() {
    // Hence hasChannel and hasChannelReference are false unless a subclass overrides this.
    return null;
  }

  boolean hasChannel() {
    return getChannel() != null;
  }

  boolean hasChannelReference() {
    return hasChannel();
  }
}
