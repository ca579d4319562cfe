package progress.message.zclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One unit on a broker connection: a type, flags, a request ID, a session ID and an envelope.
 * The client and the broker read and write frames with this class.
 */
public class Frame {

  /** The first frame of a connection; the broker answers it with a REPLY. */
  public static final byte LOGIN = 0;
  /** A request that the broker answers with a REPLY of the same ID. */
  public static final byte REQUEST = 1;
  /** The broker's answer: success, else an error text and code. */
  public static final byte REPLY = 2;
  /** A message for the broker to store under its destination. */
  public static final byte SEND = 3;

  /** SEND flag: the broker answers with a REPLY. */
  public static final byte ACK_WANTED = 1;
  /** SEND flag: the broker keeps the message until the session commits. */
  public static final byte TRANSACTED = 2;

  public final byte type;
  public final byte flags;
  public final long id;
  public final int session;
  public final Envelope envelope;

  public Frame(byte type, byte flags, long id, int session, Envelope envelope) {
    this.type = type;
    this.flags = flags;
    this.id = id;
    this.session = session;
    this.envelope = envelope;
  }

  /** Writes and flushes the frame; one frame at a time on each stream. */
  public void write(DataOutputStream out) throws IOException {
    // Locking on the stream itself keeps frames written by several threads from interleaving. Any
    // other writer to this stream must lock on it as well.
    synchronized (out) {
      out.writeByte(type);
      out.writeByte(flags);
      out.writeLong(id);
      out.writeInt(session);
      envelope.writeTo(out);
      out.flush();
    }
  }

  /**
   * Reads the fields in the order write writes them: type, flags, ID, session, envelope. Change
   * the two methods together.
   */
  public static Frame read(DataInputStream in) throws IOException {
    return new Frame(in.readByte(), in.readByte(), in.readLong(), in.readInt(), Envelope.readFrom(in));
  }
}
