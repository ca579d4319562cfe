/*
 * Carries the JMS header fields and typed properties alongside a Message, whose subject and data
 * hold the body. The setters and getters store the fields plainly, with one exception.
 * setDestination copies a topic's name into the message subject, and getDestination derives the
 * topic back from that subject. writeTo and readFrom fix the wire layout field by field in a
 * single order, so the two must change together. copy reuses both of them to make a deep copy.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;

import progress.message.jimpl.MultiTopic;
import progress.message.jimpl.Queue;
import progress.message.jimpl.Topic;

/**
 * Wraps a {@link Message} with the headers and properties of a JMS message. The envelope alone
 * crosses the wire ({@link #writeTo}, {@link #readFrom}); its message then holds the body.
 */
public class Envelope {

  private final Message m_message;
  /**
   * A new envelope defaults to persistent delivery and priority 4; the time fields start at 0.
   */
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
  /**
   * LinkedHashMap keeps properties in first-set order, which is also the order in which writeTo
   * sends them.
   */
  private final LinkedHashMap<String, Object> m_properties = new LinkedHashMap<String, Object>();
  private long m_brokerID;
  private long m_connectionAndLocalID;
  private byte m_ptp;
  private String m_routing;
  private String m_extendedType;
  /**
   * Created with the envelope and never replaced; only the GSA publication flag of its routing
   * handle crosses the wire.
   */
  private final Mgram m_mgram = new Mgram();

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

  /**
   * The destination. A publish hands its topic back to the sender's own message by the subject
   * alone, so a subject that names another topic than the destination gives that topic.
   */
  public Destination getDestination() {
    String subject = m_message.getSubject();
    // Example: a destination of Topic "a" with subject "a" returns the stored topic. If the
    // subject is "b", a new non-temporary Topic "b" is returned. A null subject, as after setting
    // a queue, returns the stored destination.
    if (subject == null || m_destination instanceof Topic && subject.equals(((Topic) m_destination).getTopicName()))
      return m_destination;
    return new Topic(subject, false);
  }

  /** A topic's name becomes the message's subject; other destinations leave it empty. */
  public void setDestination(Destination destination) {
    m_destination = destination;
    // A queue or a null destination clears any earlier subject, so getDestination then returns the
    // stored value.
    m_message.setSubject(destination instanceof Topic ? ((Topic) destination).getTopicName() : null);
  }

  public Destination getReplyTo() {
    return m_replyTo;
  }

  public void setReplyTo(Destination replyTo) {
    m_replyTo = replyTo;
  }

  /** The message properties by name, in the order they were first set. */
  public Map<String, Object> getProperties() {
    // The live map, not a copy: changes made through it are what writeTo sends.
    return m_properties;
  }

  public Object getProperty(String name) {
    return m_properties.get(name);
  }

  /**
   * Sets the message ID from its parts: "ID:" + (the prefix, else the broker ID) + ":" + the
   * connection number + ":" + the local ID, the high and low halves of connectionAndLocalID.
   */
  public void setMessageID(long brokerID, long connectionAndLocalID, String prefix) {
    m_brokerID = brokerID;
    m_connectionAndLocalID = connectionAndLocalID;
    // Example: brokerID 7, a null prefix and connectionAndLocalID 0x0000000300000005 give
    // "ID:7:3:5". The >>> shift keeps the high half unsigned, and the mask keeps the low half
    // non-negative.
    m_messageID = "ID:" + (prefix != null ? prefix : String.valueOf(brokerID)) + ":" + (connectionAndLocalID >>> 32)
        + ":" + (connectionAndLocalID & 0xffffffffL);
  }

  public long getBrokerID() {
    return m_brokerID;
  }

  public long getConnectionAndLocalID() {
    return m_connectionAndLocalID;
  }

  /** Marks the message as point-to-point (a queue send) with a non-zero flag. */
  public void setPtp(byte ptp) {
    m_ptp = ptp;
  }

  /** Marks the message as a publication again. */
  public void ptpToPubsub() {
    m_ptp = 0;
  }

  /** The routing node the message goes through, null for a local destination. */
  public String getRouting() {
    return m_routing;
  }

  public void setRouting(String routing) {
    m_routing = routing;
  }

  public void setExtendedType(String extendedType) {
    m_extendedType = extendedType;
  }

  public Mgram getMgram() {
    return m_mgram;
  }

  /** A copy that shares nothing with this envelope, made through the wire form. */
  public Envelope copy() throws IOException {
    // A field that writeTo leaves out would be lost from the copy, and a property value of an
    // unsupported type makes the copy fail with an IOException.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writeTo(new DataOutputStream(bytes));
    return readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }

  public void writeTo(DataOutputStream out) throws IOException {
    writeString(out, m_message.getSubject());
    byte[] data = m_message.getData();
    // The body is length-prefixed so that readFrom can allocate and readFully exactly that many
    // bytes.
    out.writeInt(data.length);
    out.write(data);
    out.writeInt(m_deliveryMode);
    out.writeByte(m_priority);
    out.writeLong(m_timestamp);
    out.writeLong(m_expirationTime);
    out.writeLong(m_deliveryTime);
    writeString(out, m_messageID);
    out.writeLong(m_brokerID);
    out.writeLong(m_connectionAndLocalID);
    writeString(out, m_correlationID);
    writeString(out, m_type);
    out.writeBoolean(m_redelivered);
    writeDestination(out, m_destination);
    writeDestination(out, m_replyTo);
    out.writeByte(m_ptp);
    writeString(out, m_routing);
    writeString(out, m_extendedType);
    // Of the mgram, only this flag is written.
    out.writeBoolean(m_mgram.getRoutingHandle().isGSAPublication());
    // The count comes first, then each name with a type-tagged value, in map order.
    out.writeInt(m_properties.size());
    for (Map.Entry<String, Object> property : m_properties.entrySet()) {
      out.writeUTF(property.getKey());
      writeValue(out, property.getValue());
    }
  }

  public static Envelope readFrom(DataInputStream in) throws IOException {
    // The message is rebuilt from the subject and the data alone. The fields below are then set
    // directly rather than through setDestination, so the subject read here is kept even when it
    // differs from the destination.
    Message message = new Message(readString(in));
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    message.setData(data);
    Envelope env = new Envelope(message);
    env.m_deliveryMode = in.readInt();
    env.m_priority = in.readByte();
    env.m_timestamp = in.readLong();
    env.m_expirationTime = in.readLong();
    env.m_deliveryTime = in.readLong();
    env.m_messageID = readString(in);
    env.m_brokerID = in.readLong();
    env.m_connectionAndLocalID = in.readLong();
    env.m_correlationID = readString(in);
    env.m_type = readString(in);
    env.m_redelivered = in.readBoolean();
    env.m_destination = readDestination(in);
    env.m_replyTo = readDestination(in);
    env.m_ptp = in.readByte();
    env.m_routing = readString(in);
    env.m_extendedType = readString(in);
    env.m_mgram.getRoutingHandle().setGSAPublication(in.readBoolean());
    // Properties are put in the order read, which reproduces the sender's order.
    for (int i = in.readInt(); i > 0; i--)
      env.m_properties.put(in.readUTF(), readValue(in));
    return env;
  }

  private static void writeString(DataOutputStream out, String value) throws IOException {
    // A presence flag comes before each string so that null survives the round trip, since
    // writeUTF cannot write null.
    out.writeBoolean(value != null);
    if (value != null)
      out.writeUTF(value);
  }

  private static String readString(DataInputStream in) throws IOException {
    return in.readBoolean() ? in.readUTF() : null;
  }

  /** This client's destinations by kind and name (their toString). */
  private static void writeDestination(DataOutputStream out, Destination dest) throws IOException {
    // One kind byte comes first (N for none, M, Q or T), then the name; any destination that is
    // neither a MultiTopic nor a Queue is written as a topic.
    out.writeByte(dest == null ? 'N' : dest instanceof MultiTopic ? 'M' : dest instanceof Queue ? 'Q' : 'T');
    if (dest != null)
      out.writeUTF(dest.toString());
  }

  private static Destination readDestination(DataInputStream in) throws IOException {
    byte kind = in.readByte();
    if (kind == 'N')
      return null;
    String name = in.readUTF();
    // A MultiTopic is rebuilt empty, its name read and dropped; topics come back as non-temporary.
    return kind == 'M' ? new MultiTopic() : kind == 'Q' ? new Queue(name) : new Topic(name, false);
  }

  private static void writeValue(DataOutputStream out, Object value) throws IOException {
    // Each value is a one-byte type tag followed by its data. A null value or any other type
    // throws an IOException, which ends writeTo partway through the stream.
    if (value instanceof Boolean) { out.writeByte('Z'); out.writeBoolean((Boolean) value); }
    else if (value instanceof Byte) { out.writeByte('B'); out.writeByte((Byte) value); }
    else if (value instanceof Short) { out.writeByte('S'); out.writeShort((Short) value); }
    else if (value instanceof Integer) { out.writeByte('I'); out.writeInt((Integer) value); }
    else if (value instanceof Long) { out.writeByte('J'); out.writeLong((Long) value); }
    else if (value instanceof Float) { out.writeByte('F'); out.writeFloat((Float) value); }
    else if (value instanceof Double) { out.writeByte('D'); out.writeDouble((Double) value); }
    else if (value instanceof String) { out.writeByte('T'); out.writeUTF((String) value); }
    else throw new IOException("Not a property value: " + value);
  }

  private static Object readValue(DataInputStream in) throws IOException {
    // The tags match writeValue; any tag other than the seven boolean and numeric ones, T
    // included, is read as a UTF string.
    switch (in.readByte()) {
      case 'Z': return in.readBoolean();
      case 'B': return in.readByte();
      case 'S': return in.readShort();
      case 'I': return in.readInt();
      case 'J': return in.readLong();
      case 'F': return in.readFloat();
      case 'D': return in.readDouble();
      default: return in.readUTF();
    }
  }
}
