package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The unit the client's messaging layer carries: a subject and a data body, wrapped by an
 * {@link Envelope}. Writes append to the data; reads go through it from its start (again after
 * {@link #reset()}).
 */
public class Message {

  private String m_subject;
  private ByteArrayOutputStream m_data = new ByteArrayOutputStream();
  private DataOutputStream m_out = new DataOutputStream(m_data);
  private DataInputStream m_in;

  public Message(String subject) {
    m_subject = subject;
  }

  public String getSubject() {
    return m_subject;
  }

  public void setSubject(String subject) {
    m_subject = subject;
  }

  public byte[] getData() {
    return m_data.toByteArray();
  }

  /** Replaces the data; reading starts again from its start. */
  public void setData(byte[] data) {
    m_data = new ByteArrayOutputStream();
    m_data.writeBytes(data);
    m_out = new DataOutputStream(m_data);
    // Dropping the reader makes the next read snapshot the new data instead of the old.
    m_in = null;
  }

  /** The next read starts from the data's start. */
  public void reset() {
    m_in = null;
  }

  private DataInputStream in() {
    // The reader works on a copy of the data as it stood at the first read. Later writes are not
    // seen until reset or setData runs.
    if (m_in == null)
      m_in = new DataInputStream(new ByteArrayInputStream(m_data.toByteArray()));
    return m_in;
  }

  public void writeUTF(String value) throws IOException { m_out.writeUTF(value); }
  public void writeBoolean(boolean value) throws IOException { m_out.writeBoolean(value); }
  public void writeInt(int value) throws IOException { m_out.writeInt(value); }
  public void writeLong(long value) throws IOException { m_out.writeLong(value); }

  /** A byte array, or null. */
  public void writeBytes(byte[] value) throws IOException {
    // A length of -1 marks null, so null and an empty array (length 0) read back differently.
    m_out.writeInt(value == null ? -1 : value.length);
    if (value != null)
      m_out.write(value);
  }

  /** A String of any length, or null. */
  public void writeString(String value) throws IOException {
    // Plain UTF-8 under a 4-byte length, unlike writeUTF's 2-byte length and modified UTF-8. It
    // reads back only with readString.
    writeBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
  }

  public String readUTF() throws IOException { return in().readUTF(); }
  public boolean readBoolean() throws IOException { return in().readBoolean(); }
  public int readInt() throws IOException { return in().readInt(); }
  public long readLong() throws IOException { return in().readLong(); }

  public byte[] readBytes() throws IOException {
    int length = in().readInt();
    // Any negative length reads as null, not only the -1 that writeBytes writes.
    if (length < 0)
      return null;
    byte[] value = new byte[length];
    in().readFully(value);
    return value;
  }

  public String readString() throws IOException {
    byte[] value = readBytes();
    return value == null ? null : new String(value, StandardCharsets.UTF_8);
  }
}
