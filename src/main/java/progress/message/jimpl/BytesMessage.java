/*
 * Keeps a bytes message's body in a growing byte buffer: every write appends through a data output
 * stream, and reads go through a data input stream over a copy of the buffer, made by reset or by
 * the first read. Shared read and write helpers turn stream failures into JMS exceptions.
 * writeBody and readBody move the whole byte array to and from the client's wire message.
 */
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * A message whose body is a byte stream: writes append to the body bytes, reads go through the
 * bytes from their start after {@link #reset()} (or the first read).
 */
public class BytesMessage extends Message implements progress.message.jclient.BytesMessage {

  /**
   * m_in stays null until the first read or reset, and then reads a snapshot of m_bytes, not the
   * live buffer.
   */
  private ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
  private DataOutputStream m_out = new DataOutputStream(m_bytes);
  private DataInputStream m_in;

  private interface Reader<T> {
    T read(DataInputStream in) throws IOException;
  }

  private interface Writer {
    void write(DataOutputStream out) throws IOException;
  }

  /**
   * The EOFException catch must come before the IOException one, since it is a subclass; running
   * out of bytes then gives MessageEOFException, and any other stream failure gives
   * MessageFormatException.
   */
  private <T> T read(Reader<T> reader) throws JMSException {
    if (m_in == null)
      reset();
    try {
      return reader.read(m_in);
    } catch (EOFException e) {
      throw new MessageEOFException("End of the message body reached");
    } catch (IOException e) {
      throw new MessageFormatException(e.toString());
    }
  }

  private void write(Writer writer) throws JMSException {
    try {
      writer.write(m_out);
    } catch (IOException e) {
      throw new MessageFormatException(e.toString());
    }
  }

  /**
   * Copies the bytes written so far, so later writes are not visible to reads until the next
   * reset. For example, writeInt(1), readInt() gives 1, then writeInt(2), readInt() throws
   * MessageEOFException until reset is called, after which reads start again from the first int.
   */
  public void reset() throws JMSException { m_in = new DataInputStream(new ByteArrayInputStream(m_bytes.toByteArray())); }
  public long getBodyLength() throws JMSException { return m_bytes.size(); }
  protected Object body() throws JMSException { return m_bytes.toByteArray(); }

  /**
   * Both streams are replaced and m_in is dropped, so the next read takes a fresh snapshot of the
   * now empty body.
   */
  public void clearBody() throws JMSException {
    m_bytes = new ByteArrayOutputStream();
    m_out = new DataOutputStream(m_bytes);
    m_in = null;
  }

  public boolean readBoolean() throws JMSException { return read(DataInputStream::readBoolean); }
  public byte readByte() throws JMSException { return read(DataInputStream::readByte); }
  public int readUnsignedByte() throws JMSException { return read(DataInputStream::readUnsignedByte); }
  public short readShort() throws JMSException { return read(DataInputStream::readShort); }
  public int readUnsignedShort() throws JMSException { return read(DataInputStream::readUnsignedShort); }
  public char readChar() throws JMSException { return read(DataInputStream::readChar); }
  public int readInt() throws JMSException { return read(DataInputStream::readInt); }
  public long readLong() throws JMSException { return read(DataInputStream::readLong); }
  public float readFloat() throws JMSException { return read(DataInputStream::readFloat); }
  public double readDouble() throws JMSException { return read(DataInputStream::readDouble); }
  public String readUTF() throws JMSException { return read(in -> in.readUTF()); }
  public int readBytes(byte[] value) throws JMSException { return readBytes(value, value.length); }
  /**
   * DataInputStream.read gives -1 at the end of the bytes instead of throwing, so this returns the
   * count read (at most length) or -1 rather than MessageEOFException.
   */
  public int readBytes(byte[] value, int length) throws JMSException { return read(in -> in.read(value, 0, length)); }

  public void writeBoolean(boolean value) throws JMSException { write(out -> out.writeBoolean(value)); }
  public void writeByte(byte value) throws JMSException { write(out -> out.writeByte(value)); }
  public void writeShort(short value) throws JMSException { write(out -> out.writeShort(value)); }
  public void writeChar(char value) throws JMSException { write(out -> out.writeChar(value)); }
  public void writeInt(int value) throws JMSException { write(out -> out.writeInt(value)); }
  public void writeLong(long value) throws JMSException { write(out -> out.writeLong(value)); }
  public void writeFloat(float value) throws JMSException { write(out -> out.writeFloat(value)); }
  public void writeDouble(double value) throws JMSException { write(out -> out.writeDouble(value)); }
  public void writeUTF(String value) throws JMSException { write(out -> out.writeUTF(value)); }
  public void writeBytes(byte[] value) throws JMSException { write(out -> out.write(value)); }
  public void writeBytes(byte[] value, int offset, int length) throws JMSException { write(out -> out.write(value, offset, length)); }

  /**
   * Each type goes to its own typed write, so it takes that type's width; a null or an unlisted
   * type falls through to MessageFormatException.
   */
  public void writeObject(Object value) throws JMSException {
    if (value instanceof Boolean) writeBoolean((Boolean) value);
    else if (value instanceof Byte) writeByte((Byte) value);
    else if (value instanceof Short) writeShort((Short) value);
    else if (value instanceof Character) writeChar((Character) value);
    else if (value instanceof Integer) writeInt((Integer) value);
    else if (value instanceof Long) writeLong((Long) value);
    else if (value instanceof Float) writeFloat((Float) value);
    else if (value instanceof Double) writeDouble((Double) value);
    else if (value instanceof String) writeUTF((String) value);
    else if (value instanceof byte[]) writeBytes((byte[]) value);
    else throw new MessageFormatException("Not a value a bytes message can hold: " + value);
  }

  /**
   * Sends a copy of the bytes written so far.
   */
  protected void writeBody(progress.message.zclient.Message data) throws IOException {
    data.writeBytes(m_bytes.toByteArray());
  }

  /** Into a new message (unmarshal), so the bytes start empty. */
  protected void readBody(progress.message.zclient.Message data) throws IOException {
    // m_in stays null here, so the first read snapshots exactly these bytes.
    m_out.write(data.readBytes());
  }
}
